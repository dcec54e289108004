package androidx.databinding;

/**
 * Holds the instance binding adapters of the app's bindings. The app has none, so it is empty.
 */
public interface DataBindingComponent {
}
