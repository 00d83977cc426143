package org.quaralix.financial40.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.models.budgetTracker.Fin40Transaction;

/**
 * An extension of ArrayAdapter that holds and extends functionality of a listing of {@link Fin40Transaction}.
 */
public class TransactionAdapter extends ArrayAdapter<Fin40Transaction> implements AdapterView.OnItemClickListener  {

    /**
     * Callback interface to report to when row selected
     */
    public interface TransactionAdapterListener{
        /**
         * Action to take when a row is clicked
         * @param transaction the {@link Fin40Transaction} associated with the row
         */
        void onTransactionSelected(Fin40Transaction transaction);
    }

    /**
     * ViewTag helper to hold references to view elements
     */
    private static class TransactionTag {
        /**
         * These formats are shared by every row and are used only from setTransaction. DateFormat
         * and NumberFormat are not thread-safe. Both follow the default locale.
         */
        public static final DateFormat DATE_FORMAT = DateFormat.getDateInstance();
        public static final NumberFormat MONEY_FORMAT = NumberFormat.getCurrencyInstance();

        private TextView dateField, amountField, descField;

        public TransactionTag(View view){
            dateField = (TextView)view.findViewById(R.id.tran_item_date);
            amountField = (TextView)view.findViewById(R.id.tran_item_amount);
            descField = (TextView)view.findViewById(R.id.tran_item_description);
        }

        public void setTransaction(Fin40Transaction tran){
            dateField.setText(DATE_FORMAT.format(tran.getDate()));
            // In a US locale, for example, an amount of 12.5 is shown as "$12.50".
            amountField.setText(MONEY_FORMAT.format(tran.amount));
            // Visibility is set both ways because recycled rows keep the previous transaction's
            // description state.
            if (tran.description != null && !tran.description.isEmpty()){
                descField.setVisibility(View.VISIBLE);
                descField.setText(tran.description);
            } else descField.setVisibility(View.GONE);
        }
    }

    private LayoutInflater inflater;
    private TransactionAdapterListener adapterListener;

    /**
     * Set the {@link TransactionAdapterListener} to report to
     * @param adapterListener
     */
    public void setAdapterListener(TransactionAdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public TransactionAdapter(AdapterView view, List<Fin40Transaction> transactions){
        super(view.getContext(), 0, transactions);
        // The inflater comes from the AdapterView's context, so rows are inflated with that view's
        // theme.
        inflater = (LayoutInflater)view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view.setOnItemClickListener(this);
        view.setAdapter(this);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        //inflate the view if not passed
        if (view == null) view = inflater.inflate(R.layout.bt_transaction_item, viewGroup, false);

        //setup the view's tag
        TransactionTag tag = (TransactionTag)view.getTag();
        if (tag == null){ //create view tag if not existing
            tag = new TransactionTag(view);
            view.setTag(tag);
        }

        tag.setTransaction(getItem(i));

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Clicks are ignored until a listener is set. A listener may be set at any time after
        // construction.
        if (adapterListener != null) adapterListener.onTransactionSelected(getItem(i));
    }
}
