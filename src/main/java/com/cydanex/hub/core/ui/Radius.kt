/*
 * Shared corner shapes. pill is given in percent, so its corners stay fully round at any size.
 */
package com.cydanex.hub.core.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object Radius {
    val sm = RoundedCornerShape(10.dp)
    val md = RoundedCornerShape(16.dp)
    val lg = RoundedCornerShape(22.dp)
    val pill = RoundedCornerShape(50)
}
