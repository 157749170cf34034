/*
 * Dialog that lists countries and lets the user search them. The countries come in as a
 * serializable LinkedList under ARG_LIST. Typing in the search box refilters by a case-insensitive
 * substring of the name. Tapping a row passes the matching Country to the listener and closes the
 * dialog. mList holds every country, and mFilteredList holds the current matches. getList turns
 * mFilteredList into row text in the same order, so a row's position is also its index in
 * mFilteredList.
 */
package com.caldetra.views;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.caldetra.R;
import com.caldetra.rest.models.Country;

import java.util.LinkedList;

public class CountyListDialog extends DialogFragment {
    public final static String ARG_LIST = "ARG_LIST";

    private ListView listView;
    private EditText edtSearch;
    /**
     * Replaced by the argument list in onCreate. It stays empty when no ARG_LIST argument is
     * given.
     */
    private LinkedList<Country> mList = new LinkedList<>();
    /**
     * Final because it is cleared and refilled in place on every keystroke, never reassigned.
     */
    private final LinkedList<Country> mFilteredList = new LinkedList<>();
    private CountryListListener mListener;

    public void setListener(CountryListListener listener) {
        mListener = listener;
    }

    public interface CountryListListener{
        void onItemSelected(Country country);
    }

    //empty default constructor
    public CountyListDialog() {
        //empty
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(ARG_LIST)){
            // Unchecked cast: the argument must be a LinkedList of Country, or this throws.
            mList = (LinkedList<Country>)getArguments().getSerializable(ARG_LIST);
            // Starts unfiltered, so every country shows before anything is typed.
            mFilteredList.addAll(mList);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_list_dialog,container);
        listView = view.findViewById(R.id.country_list_frag_lv);
        edtSearch = view.findViewById(R.id.country_list_frag_search_edt);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here because the list view exists only after onCreateView has run.
        mAdapter = new ArrayAdapter<>(requireActivity(), R.layout.list_item_1_simple, getList());
        listView.setAdapter(mAdapter);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //empty
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Rebuilt from the full list each time, so deleting characters brings matches
                // back. For example, "ger" keeps Germany, Niger and Nigeria.
                mFilteredList.clear();
                for (Country country: mList){
                    if (country.name.toLowerCase().contains(charSequence.toString().toLowerCase())){
                        mFilteredList.add(country);
                    }
                }

                // A new adapter is made on each change instead of updating the old one, so rows
                // always mirror mFilteredList.
                mAdapter = new ArrayAdapter<>(requireActivity(), R.layout.list_item_1_simple, getList());
                listView.setAdapter(mAdapter);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //empty
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener, a tap does nothing and the dialog stays open.
                if (mListener != null){
                    mListener.onItemSelected(mFilteredList.get(position));
                    dismiss();
                }
            }
        });
    }




    private ArrayAdapter<String> mAdapter;

    /**
     * Row text is the code, a space and the name when a code exists, and the name alone otherwise.
     * For example, code "AB" and name "Name" give "AB Name".
     */
    private LinkedList<String> getList() {
        LinkedList<String> list = new LinkedList<>();
        for (Country country : mFilteredList) {
            if (country.code != null) {
                list.add(country.code + " " + country.name);
            } else {
                list.add(country.name);
            }
        }

        return list;
    }
}
