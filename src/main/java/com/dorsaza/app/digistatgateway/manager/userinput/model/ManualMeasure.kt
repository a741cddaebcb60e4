/*
 * Serializable pairing of one manual parameter with its entered string value.
 */
package com.dorsaza.app.digistatgateway.manager.userinput.model

import kotlinx.serialization.Serializable

@Serializable
class ManualMeasure(
    val param: ManualParameter,
    val value: String,
)
