package fr.calnofen.allexi.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Entrée du menu latéral : le fragment qu'elle affiche, sa vue, son icône et son texte.
 * added is true once the fragment has been added to the container.
 */
public class DrawerItem {
    public Fragment fragment;
    public View view;
    public ImageView image;
    public TextView text;
    public boolean added = false;

    public DrawerItem(Fragment fragment, View view, ImageView image, TextView text) {
        this.fragment = fragment;
        this.view = view;
        this.image = image;
        this.text = text;
    }
}
