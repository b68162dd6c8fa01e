package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

//clase para la api que devuelve todas las clases a las que da clase un profesor
class Schedule (
    val subjects: List<SubjectTeacher>,
    val excuses: List<Excuse>,
    val classes: List<Classes>,
    val symbols: List<Symbol>
): Serializable
