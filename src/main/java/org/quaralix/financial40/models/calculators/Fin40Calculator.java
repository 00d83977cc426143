/*
 * Base for all calculators: each has an id, a question-style name, an output label, an icon and an
 * ordered list of inputs registered through createField. Subclasses create their fields in the
 * constructor and compute a formatted answer in calculateOutput from each field's current val.
 * Field carries a step, a range and a format for showing that value, and both formatters are
 * static and shared.
 */
package org.quaralix.financial40.models.calculators;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.quaralix.financial40.models.BaseModel;
import org.quaralix.financial40.models.PersistModel;

public abstract class Fin40Calculator extends PersistModel {
    public static final DecimalFormat rateFormat = new DecimalFormat("#.00");
    public static final NumberFormat moneyFormat = NumberFormat.getCurrencyInstance(Locale.US);

    public String name;
    public String output_label;
    public int icon = 0;

    public List<Field> fields = new ArrayList<>();

    public Fin40Calculator(long id, String name, String output_label, int icon) {
        this.id = id;
        this.name = name;
        this.output_label = output_label;
        this.icon = icon;
    }

    protected Field createField(String label, Field.Format format, double step, double def, double min, double max) {
        Field f = new Field(label, format, step, def, min, max);
        fields.add(f);
        return f;
    }

    public abstract String calculateOutput();

    public static class Field extends BaseModel  {
        enum Format { MONEY, RATE, INT, FLOAT }

        public String label;
        public Format format;
        public double step;
        public double val;
        public double min;
        public double max;

        /**
         * val starts as the default passed in; callers give label, format, step, default, min and
         * max in that order.
         */
        public Field(String label, Format format, double step, double val, double min, double max) {
            this.format = format;
            this.step = step;
            this.val = val;
            this.min = min;
            this.max = max;
            this.label = label;
        }

        /**
         * MONEY uses US currency (1234.5 → "$1,234.50"). RATE and FLOAT use "#.00", which drops a
         * zero integer part, so 0.25 shows as ".25%" for RATE. INT rounds, so 36.0 shows as "36".
         */
        public String displayValue() {
            String str = "";
            switch (format) {
                case MONEY:
                    str = moneyFormat.format(val);
                    break;
                case RATE:
                    str = rateFormat.format(val) + "%";
                    break;
                case INT:
                    str = "" + Math.round(val);
                    break;
                case FLOAT:
                    str = rateFormat.format(val);
                    break;
            }
            return str;
        }
    }


}
