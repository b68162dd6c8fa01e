package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

/**
 * status holds attendance as a string code: 1 present, 2 absent, 3 late.
 */
class Subject (
    val idSubject: Int,
    val name: String, //Puede ser vacio si es la tabla subject
    val subject: String,//Nombre de la asignatura o del evento
    var time: String, //SE puede separar como 08:00 - 10:00
    var surname1: String,
    var status: String //Asistencia 1, Ausente 2 Retardo 3
): Serializable
