/*
 * Holds one flag, isExcuseInAdvance, which starts as false.
 */
package com.obvaria.sbt_integration.ui.sat.viewmodel

import androidx.lifecycle.ViewModel

class SendExcuseViewModel : ViewModel() {
    var isExcuseInAdvance = false
}
