/*
 * Lets the user pick the shipping country from a searchable list sorted by name. onResume starts
 * loadCountries, which on a worker thread makes sure the current country and currency are loaded,
 * keeps them as the selection, and fetches all countries in a request batch whose onFinish fills
 * the list. A tap stores the clicked country and its currency, and applySelectionAndFinish commits
 * both. When the country changes while the cart has items, a notice is shown first and the commit
 * waits for it to be dismissed. dataLoaded stops repeat fetches on later resumes until a new
 * intent resets it.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.response.CountriesResponse;

import unnamed.Analytics;
import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.BaseHelpDialog;
import unnamed.ResultDialogs;
import unnamed.ConfirmDialogs;
import unnamed.CountryListAdapter;
import unnamed.DialogUtils;
import unnamed.ResponseCallback;
import unnamed.StringUtils;
import unnamed.TaggedLogger;
import unnamed.ViewUtils;

public class ActivityCountry extends ActivitySideMenu {
	private List<Country> countries;
	/**
	 * Starts as the current country and is replaced by each tapped row; that row's currency
	 * becomes selectedCurrency.
	 */
	private Country selectedCountry;
	private Currency selectedCurrency;
	
	private ListView countryList;
	/**
	 * Set only after a non-empty country list arrives; onNewIntent clears it so the next resume
	 * fetches again.
	 */
	private boolean dataLoaded;
	private EditText searchEditText;
	private TextWatcher countrySearchWatcher;
	
	private static final TaggedLogger logger = new TaggedLogger(ActivityCountry.class);
	/**
	 * Released in onPause and before a new batch is created in loadCountries.
	 */
	private ApiRequestBatch fetchTask;
	private void loadCountries() {
		if (dataLoaded)
			return;
		
		ViewUtils.startThread(new Runnable() {
			@Override
			public void run() {
				
				acquire();
				ViewUtils.releaseQuietly(fetchTask);
				
				// If the current country and currency cannot be loaded, the thread releases first
				// and then shows an error, but only while the screen is resumed.
				if (!loadCountryAndCurrency()) {
					release();
					
					if (isActivityResumed()) {
						DialogUtils.showErrorDialog(ActivityCountry.this);
					}
					return;
				}
				selectedCountry = getCountry();
				selectedCurrency = getCurrency();
				
				
				
				fetchTask = new ApiRequestBatch(ActivityCountry.this) {
					@Override
					public void onFinish() {
						// IF nothing available, unsuccessfully loaded.
						if (ViewUtils.isEmptyOrNull(countries)) {
							
							DialogUtils.showErrorDialog(ActivityCountry.this);
							logger.error("Something was not fetched by batch API call.");
						}
						// Otherwise loaded successfully
						else {
							logger.info("Data fetched successfully.");
							dataLoaded = true;
							
							showCountries();
						}
					}
					
					@Override
					public void onCancel()
					{
						ActivityCountry.this.finish();
					}
				};
				
				ApiClient.getAllCountries(fetchTask, ActivityCountry.this,
						new ResponseCallback<CountriesResponse>() {
							@Override
							public void onResponse(CountriesResponse response) {
								
								// The callback only stores the list; onFinish judges success by
								// whether it is empty or null.
								countries = response.getCountries();
							}
						});
				
				fetchTask.start();
				
				release();
			}
		});
	}
	
	private void showCountries() {
		// Sort the countries in alphabetical order before displaying them in the list
		Collections.sort(countries, new Comparator<Country>() {
			@Override
			public int compare(Country country1, Country country2) {
				return country1.getName().compareTo(country2.getName());
			}
		});
		
		
		countryList.setAdapter(new CountryListAdapter(ActivityCountry.this, countries));
		
		// Leftover search text is cleared, which makes the watcher filter the new adapter with an
		// empty string.
		if (StringUtils.isNotEmpty(searchEditText.getText().toString()))
			searchEditText.setText("");
		
		// The current country is offered for confirmation; accepting closes the screen without
		// changing anything, while declining leaves the list open.
		if (selectedCountry != null) {
			ConfirmDialogs diag = new ConfirmDialogs();
			diag.setMessage(getString(R.string.shipping_to, selectedCountry.getName()));
			diag.setCallback(new ConfirmDialogs.Callback() {
				@Override
				public void onResult(BaseHelpDialog dialog, boolean okay) {
					if (okay)
						finish();
				}
			});
			diag.show(getSupportFragmentManager(), ActivityCountry.class.getName());
		}
	}

	private void applySelectionAndFinish() {
		// Nothing is committed until both a country and a currency have been chosen.
		if (selectedCountry == null || selectedCurrency == null)
			return;
		setCountry(selectedCountry);
		setCurrency(selectedCurrency);
			finish();
	
	}
	
	@Override
	public void onClickClearText(View v) {
		searchEditText.setText("");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country);
		
		findViewById(R.id.layout_back_button).setOnClickListener(this);
		countryList = (ListView) findViewById(R.id.listview_choose_country);
		countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
				Country clickedCountry = (Country) countryList.getAdapter().getItem(index);
				// The notice appears only when the tapped country has a different code and the
				// cart has at least one item.
				if (selectedCountry != null && clickedCountry != null && !clickedCountry.getCode().equals(selectedCountry.getCode()) && getShoppingCart().getItems().size() > 0) {
					DialogUtils.showMessage(ActivityCountry.this, getString(R.string.change_country_notification), new ResultDialogs.ResultListener() {
						@Override
						public void onDismissed(boolean cancelled) {
							applySelectionAndFinish();
						}
					});
					// The selection is stored right after the dialog is requested, so
					// applySelectionAndFinish commits the clicked country when the notice is later
					// dismissed.
					selectedCountry = clickedCountry;
					selectedCurrency = selectedCountry.getCurrency();
					return;
				}
				
				selectedCountry = clickedCountry;
				selectedCurrency = selectedCountry.getCurrency();
				
				applySelectionAndFinish();
			}
		});
		
		countrySearchWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Typing filters the adapter; before the list loads there is no adapter, so keys
				// have no effect.
				if (countryList.getAdapter() != null) {
					((CountryListAdapter) countryList.getAdapter()).getFilter().filter(s);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};
		searchEditText = (EditText) findViewById(R.id.edittext_search);
		searchEditText.addTextChangedListener(countrySearchWatcher);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean handled = false;
				
				// Or when enter is pressed.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_NULL) {
					handled = true;
				} else if (event != null &&
						event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					handled = true;
				}
				
				// If a "done" action was invoked
				if (handled) {
					
					// Done, the null action or an Enter key all clear focus and hide the keyboard,
					// and the event is consumed.
					v.clearFocus();
					ViewUtils.hideSoftInput(ActivityCountry.this, searchEditText);
					return true;
				}
				return false;
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		// The watcher added in onCreate is removed before the activity is torn down.
		searchEditText.removeTextChangedListener(countrySearchWatcher);
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		dataLoaded = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ViewUtils.releaseQuietly(fetchTask);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Analytics.sendScreen(this, "Select Country");
		
		loadCountries();
	}
}
