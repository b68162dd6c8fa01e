/*
 * Mutable property reference bound to one MainSchoolRunActivity, exposing its infoRun property by
 * name and getter signature. get and set read and write the activity's field directly.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import com.obvaria.sbt_integration.ui.schoolrun.model.InfoRun
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class InfoRunClicksReference(receiver: MainSchoolRunActivity) :
    MutablePropertyReference0Impl(
        receiver,
        MainSchoolRunActivity::class.java,
        "infoRun",
        "getInfoRun()Lcom/obvaria/sbt_integration/ui/schoolrun/model/InfoRun;",
        0
    ) {


    override fun get(): Any? {
        return (this.receiver as MainSchoolRunActivity).infoRun
    }

    /**
     * A null or non-InfoRun value fails the cast and throws.
     */
    override fun set(value: Any?) {
        (this.receiver as MainSchoolRunActivity).infoRun = value as InfoRun
    }

}
