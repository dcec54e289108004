package fr.calnofen.allexi.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.welremex.tessa.demo.R

object ThemeUtils {

    /**
     * Identifiant de la ressource couleur de l'attribut [attr] du thème (à passer à
     * ContextCompat.getColor). L'attribut doit désigner une ressource couleur du thème.
     */
    fun getAttrColor(context: Context, attr: Int): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(attr, typedValue, true)
        return typedValue.resourceId
    }

    /**
     * Identifiant de la ressource couleur des contrôles au repos (colorControlNormal du thème)
     */
    fun getColorControlNormal(context: Context): Int {
        return getAttrColor(context, R.attr.colorControlNormal)
    }

    /**
     * Voile neutre aux coins arrondis de [radius] dp : la couleur du texte sur le fond du thème,
     * très transparente, pour marquer une zone en thème clair comme en thème nuit.
     */
    fun getOverlay(context: Context, radius: Float): Drawable {
        val color = ContextCompat.getColor(context, getAttrColor(context, R.attr.colorOnBackground))
        val overlay = GradientDrawable()
        overlay.cornerRadius = context.convertDpToPx(radius)
        overlay.setColor(ColorUtils.setAlphaComponent(color, 0x14))
        return overlay
    }
}
