/*
 * Lets the user pick the currency from a searchable list, shown in the order the server returns.
 * loadCurrencies, started from onResume, makes sure on a worker thread that the current country
 * and currency are loaded, then fetches all currencies in a request batch whose onFinish fills the
 * list. Tapping a row sets that currency, returns RESULT_OK and closes the screen. dataLoaded
 * prevents refetching on later resumes until a new intent resets it.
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

import java.util.List;

import print.io.beans.Currency;
import print.io.beans.response.CurrenciesResponse;

import unnamed.Analytics;
import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.CurrencyAdapter;
import unnamed.DialogUtils;
import unnamed.ResponseCallback;
import unnamed.TaggedLogger;
import unnamed.ViewUtils;

public class ActivityCurrency extends ActivitySideMenu {
	private List<Currency> currencies;
	
	private ListView currencyList;
	
	private EditText searchEditText;
	private TextWatcher currencySearchWatcher;
	/**
	 * True only after a non-empty currency list has been shown; onNewIntent sets it back to false.
	 */
	private boolean dataLoaded;
	
	private static final TaggedLogger logger = new TaggedLogger(ActivityCurrency.class);
	/**
	 * Released in onPause and before a new batch is created in loadCurrencies.
	 */
	private ApiRequestBatch fetchTask;
	private void loadCurrencies() {
		if (dataLoaded)
			return;
		
		ViewUtils.startThread(new Runnable() {
			@Override
			public void run() {
				
				acquire();
				ViewUtils.releaseQuietly(fetchTask);
				
				// The current country and currency must be loaded before the fetch; on failure the
				// thread releases first and shows an error only if the screen is still resumed.
				if (!loadCountryAndCurrency()) {
					release();
					
					if (isActivityResumed()) {
						DialogUtils.showErrorDialog(ActivityCurrency.this);
					}
					return;
				}
				
				
				fetchTask = new ApiRequestBatch(ActivityCurrency.this) {
					@Override
					public void onFinish() {
						// IF nothing available, unsuccessfully loaded.
						if (ViewUtils.isEmptyOrNull(currencies)) {
							
							DialogUtils.showErrorDialog(ActivityCurrency.this);
							logger.error("Something was not fetched by batch API call.");
						}
						// Otherwise loaded successfully
						else {
							logger.info("Data fetched successfully.");
							dataLoaded = true;
							
							showCurrencies();
						}
					}
					
					@Override
					public void onCancel()
					{
						ActivityCurrency.this.finish();
					}
				};
				
				ApiClient.getAllCurrencies(fetchTask, ActivityCurrency.this,
						new ResponseCallback<CurrenciesResponse>() {
							@Override
							public void onResponse(CurrenciesResponse response) {
								
								// The list is only stored here; onFinish chooses between the error
								// dialog and the list by checking it for empty or null.
								currencies = response.getCurrencies();
							}
						});
				
				fetchTask.start();
				
				release();
			}
		});
	}
	
	private void showCurrencies() {
		currencyList.setAdapter(new CurrencyAdapter(ActivityCurrency.this, currencies));
	}
	
	@Override
	public void onClickClearText(View v) {
		searchEditText.setText("");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_currency);
		
		findViewById(R.id.layout_back_button).setOnClickListener(this);
		currencyList = (ListView) findViewById(R.id.listview_choose_currency);
		currencyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
				Currency clickedCurrency = (Currency) currencyList.getAdapter().getItem(index);
				
				// A null item makes the tap do nothing; otherwise the choice is committed at once,
				// with no cart check as on the country screen.
				if (clickedCurrency != null) {
					setCurrency(clickedCurrency);
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		
		currencySearchWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Before the list loads there is no adapter, so typing has no effect.
				if (currencyList.getAdapter() != null) {
					((CurrencyAdapter) currencyList.getAdapter()).getFilter().filter(s);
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
		searchEditText.addTextChangedListener(currencySearchWatcher);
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
					
					// Done, the null action and Enter all end editing: focus is cleared, the
					// keyboard is hidden and the event is consumed.
					v.clearFocus();
					ViewUtils.hideSoftInput(ActivityCurrency.this, searchEditText);
					return true;
				}
				return false;
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		// Removes the watcher added in onCreate before the activity goes away.
		searchEditText.removeTextChangedListener(currencySearchWatcher);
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
		// If the batch is released before it finishes, dataLoaded stays false, so the next resume
		// fetches again.
		ViewUtils.releaseQuietly(fetchTask);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Analytics.sendScreen(this, "Select Currency");
		loadCurrencies();
	}
}
