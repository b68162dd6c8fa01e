/*
 * Bundles SubjectAn tallies into one Serializable object: a today entry, two lists and a global
 * entry.
 */
package com.obvaria.sbt_integration.ui.sat.model.analytics

import java.io.Serializable
import java.util.ArrayList

class ChartsSat(
    val today: SubjectAn,
    val subjects: ArrayList<SubjectAn>,
    val twoWeeks: ArrayList<SubjectAn>,
    val global: SubjectAn
) : Serializable
