/*
 * A dialog lets the user pick a country from a list fetched through the API and narrowed by a
 * search field. onResume calls fetchCountries, which builds an ApiRequestBatch on a worker thread.
 * The getAllCountries callback only stores the list in countries; the batch's onFinish then either
 * shows an error or marks the list loaded, sorts it and shows it. Picking a row, pressing Cancel
 * or cancelling the dialog reports to the CountrySelectionListener, with null when no country was
 * chosen. onPause releases the running batch.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import print.io.ActivitySideMenu;
import print.io.R;
import print.io.beans.Country;
import print.io.beans.response.CountriesResponse;

public class CountryPickerDialog extends BaseHelpDialog implements View.OnClickListener {

        private static final TaggedLogger LOG = new TaggedLogger(CountryPickerDialog.class);

        /**
         * Listener called after a country is selected or the dialog is cancelled.
         */
        public interface CountrySelectionListener {
                public void onCountrySelected(Country country, boolean cancelled);
        }

        /**
         * Set only after a fetch that returned a non-empty list. After a failure it stays false,
         * so the next resume fetches again.
         */
        private boolean countriesLoaded;
        /**
         * Written by the response callback and read by onFinish. populateList sorts this list in
         * place.
         */
        private List<Country> countries;

        private TextWatcher searchWatcher;
        private EditText searchField;
        private ListView countryList;
        /**
         * The batch currently in flight. Each fetch replaces it, and onPause releases it.
         */
        private ApiRequestBatch fetchTask;
        private CountrySelectionListener selectionListener;

        /**
         * Fetches countries via API.
         */
        private void fetchCountries() {
                // Once the list is loaded, resuming after a pause reuses it instead of fetching
                // again.
                if (countriesLoaded) {
                        return;
                }

                ViewUtils.startThread(new Runnable() {
                        @Override
                        public void run() {
                                // The hosting activity must be an ActivitySideMenu, otherwise this
                                // cast throws. acquire is balanced by a release in both branches
                                // of onFinish.
                                final ActivitySideMenu activity = (ActivitySideMenu) getActivity();
                                activity.acquire();

                                // Any earlier batch is released before the field is overwritten,
                                // so an unfinished fetch from a previous resume is not left
                                // running.
                                ViewUtils.releaseQuietly(fetchTask);

                                fetchTask = new ApiRequestBatch(activity) {
                                        @Override
                                        public void onFinish() {
                                                // The callback only stores the countries; if it
                                                // produced nothing the batch ends here with an error
                                                // and the activity is released.
                                                if (ViewUtils.isEmptyOrNull(countries)) {
                                                        DialogUtils.showErrorDialog(activity);
                                                        LOG.error("Something was not fetched by batch API call.");
                                                        activity.release();
                                                        return;
                                                }
                                                LOG.info("Data fetched successfully.");
                                                countriesLoaded = true;
                                                populateList();
                                                activity.release();
                                        }

                                        @Override
                                        public void onCancel() {
                                                dismiss();
                                        }
                                };

                                // The request is registered on fetchTask before start, so it is
                                // part of the batch whose onFinish checks the result.
                                ApiClient.getAllCountries(fetchTask, activity, new ResponseCallback<CountriesResponse>() {
                                        @Override
                                        public void onResponse(CountriesResponse result) {
                                                countries = result.getCountries();
                                        }
                                });

                                fetchTask.start();
                        }
                });
        }

        private void populateList() {
                // Sorts by name with String.compareTo, which is case-sensitive: "Zambia" sorts
                // before "austria" because uppercase letters come first.
                Collections.sort(countries, new Comparator<Country>() {
                    @Override
                    public int compare(Country lhs, Country rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });

                // A fresh, unfiltered adapter is set each time the data loads.
                countryList.setAdapter(new CountryListAdapter(getActivity(), countries));

                // Text typed while the list was loading would no longer match what the new adapter
                // shows. Clearing it fires the watcher with an empty query, which keeps the full
                // list.
                if (StringUtils.isNotBlank(searchField.getText().toString())) {
                        searchField.setText("");
                }
        }

        /**
         * The Cancel button reports cancelled=false, while onCancel reports true. The listener can
         * therefore tell the button apart from a back press or an outside touch.
         */
        private void onClickCancel() {
                dismiss();
                if (selectionListener != null) {
                        selectionListener.onCountrySelected(null, false);
                }
        }

        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container) {
                return inflater.inflate(R.layout.dialog_choose_country, container);
        }

        public void setSelectionListener(CountrySelectionListener selectionListener) {
                this.selectionListener = selectionListener;
        }

        /**
         * Called by the dialog framework when the dialog is cancelled, for example by back press.
         * It reports no country with cancelled=true.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                if (selectionListener != null) {
                        selectionListener.onCountrySelected(null, true);
                }
        }

        @Override
        public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.imageview_clear_text) {
                        onClickClearText();
                } else if (id == R.id.button_cancel) {
                        onClickCancel();
                }
        }

        public void onClickClearText() {
                searchField.setText("");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = super.onCreateView(inflater, container, savedInstanceState);

                // Resizes the window when the soft keyboard opens, so the list shrinks instead of
                // sliding under the keyboard.
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                view.findViewById(R.id.button_cancel).setOnClickListener(this);
                view.findViewById(R.id.imageview_clear_text).setOnClickListener(this);

                countryList = (ListView) view.findViewById(R.id.listview_choose_country);
                countryList.setOnItemClickListener(new OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                        // The item is read from the adapter, not from countries, because the
                        // position refers to the filtered rows currently shown.
                        Country country = (Country) countryList.getAdapter().getItem(position);
                        if (selectionListener != null) {
                            selectionListener.onCountrySelected(country, false);
                        }
                        dismiss();
                    }
                });

                // search for country
                searchWatcher = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The adapter is null until the first fetch completes, so typing before
                        // then does not filter.
                        if (countryList.getAdapter() != null) {
                            ((CountryListAdapter) countryList.getAdapter()).getFilter().filter(s);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };

                searchField = ((EditText) view.findViewById(R.id.edittext_search));
                searchField.addTextChangedListener(searchWatcher);
                searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // DONE comes from the soft keyboard. IME_NULL arrives when Enter is
                        // pressed on a hardware keyboard. Either one closes the keyboard without
                        // filtering further.
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                                v.clearFocus();
                                ViewUtils.hideSoftInput(getActivity(), searchField);
                                return true;
                        }
                        // event is null for plain IME actions, so the Enter key code is checked
                        // only when an event exists.
                        if (event != null) {
                                int keyCode = event.getKeyCode();
                                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                        v.clearFocus();
                                        ViewUtils.hideSoftInput(getActivity(), searchField);
                                        return true;
                                }
                        }
                        return false;
                    }
                });

                return view;
        }

        @Override
        public void onDestroy() {
                // Detaches the watcher so a text change during teardown does not filter a
                // destroyed list.
                searchField.removeTextChangedListener(searchWatcher);
                super.onDestroy();
        }

        @Override
        public void onPause() {
                super.onPause();
                // Stops any fetch that is still running. countriesLoaded is still false in that
                // case, so onResume starts a new fetch.
                ViewUtils.releaseQuietly(fetchTask);
        }

        @Override
        public void onResume() {
                super.onResume();
                fetchCountries();
        }
}
