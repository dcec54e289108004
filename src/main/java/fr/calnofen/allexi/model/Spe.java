package fr.calnofen.allexi.model;

import java.util.List;

/**
 * Liste de spécificités de la config ({"values": [{"id", "label"}, …]}, lue par Gson) : moyens
 * de paiement, véhicules, nombres de passagers ou contraintes.
 */
public class Spe {
    private List<Value> values;

    public List<Value> getValues() { return values; }

    /**
     * Une spécificité. checked is the user's choice of a constraint on the order screen; it is
     * not part of the JSON. Written in Java so that Kotlin callers can use checked, isChecked and
     * isChecked() alike.
     */
    public static class Value {
        private Integer id;
        private String label;
        public transient boolean checked;

        public Integer getId() { return id; }
        public String getLabel() { return label; }
        public boolean isChecked() { return checked; }
        public void setChecked(boolean checked) { this.checked = checked; }

        @Override
        public String toString() {
            return label + " (" + id + ")";
        }
    }
}
