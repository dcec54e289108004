package fr.calnofen.allexi.components

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welremex.tessa.demo.R

/**
 * SwipeRefreshLayout dont l'indicateur prend la couleur d'accent de l'application.
 */
class ColoredSwipeRefreshLayout(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {
    init {
        setColorSchemeResources(R.color.colorAccent)
    }
}
