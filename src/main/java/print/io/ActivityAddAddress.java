/*
 * Collects a shipping address in a form, checks its fields, has the address validated through an
 * API call, and saves it into the stored address list. It either appends the address or replaces
 * the entry whose index came in the starting intent. The form can be filled from a stored address
 * being edited, from a picked contact, or partly from a street autocomplete whose chosen
 * suggestion starts a place-details lookup. A contact read in onActivityResult is kept in
 * contactInfo and handled in onPostResume, where choice dialogs shown one at a time narrow its
 * postal, phone and email lists before the form is filled. Saving takes two steps:
 * onClickSaveAddress validates and shows the address-type panel, then the residential or business
 * button builds and submits the address from the strings that validation stored in fields.
 */
package print.io;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.AutocompletePlace;
import print.io.beans.ContactInfo;
import print.io.beans.CountryCode;
import print.io.beans.EmailAddress;
import print.io.beans.PhoneNumber;
import print.io.beans.PostalAddress;
import print.io.beans.State;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.ProposedAddress;
import print.io.beans.response.ValidateAddressResponse;
import print.io.view.AutoCompleteTextViewFont;
import print.io.view.OverlayView;

import unnamed.ResponseCallback;
import unnamed.AnalyticsEvent;
import unnamed.BaseHelpDialog;
import unnamed.ConfirmDialogs;
import unnamed.ApiClient;
import unnamed.Analytics;
import unnamed.ContentHeightAdjuster;
import unnamed.DialogUtils;
import unnamed.FilterableListAdapter;
import unnamed.KeepAliveLock;
import unnamed.PlaceAdapter;
import unnamed.SingleChoiceDialog;
import unnamed.StringUtils;
import unnamed.TaggedLogger;
import unnamed.ViewUtils;

public class ActivityAddAddress extends ActivitySideMenu {
    /**
     * Records the verification score each time an address is saved.
     */
    private static final TaggedLogger logger = new TaggedLogger(ActivityAddAddress.class);

    private OverlayView overlayView;
    private AutoCompleteTextViewFont stateField;
    /**
     * Form fields in navigation order, used for next-empty-field jumps, focus lookup, hiding the
     * keyboard and resetting backgrounds; the country field is not among them.
     */
    private EditText[] editFields;
    private PlaceAdapter placeAdapter;
    private EditText countryField;
    private View addressTypeLayout;
    private ScrollView scrollView;
    /**
     * Full state list loaded by populateStates for US or CA only, and null until then;
     * onClickSaveAddress uses it to turn a typed state name into its code.
     */
    private List<State> states;
    private EditText lastNameField;
    private EditText cityField;
    private AutoCompleteTextView zipCodeField;
    private EditText emailField;
    private AutoCompleteTextView street1Field;
    private ProgressBar streetProgressBar;
    private EditText street2Field;
    private EditText phoneField;
    private EditText firstNameField;
    /**
     * Built by submitAddress, then adjusted from the validation response and stored by
     * saveValidatedAddress on a worker thread.
     */
    private Address newAddress;
    /**
     * Stored address loaded for editing; it is only used to prefill the form.
     */
    private Address editedAddress;
    /**
     * Values captured by onClickSaveAddress as each passes its check; submitAddress reads them, so
     * a successful save click must come first.
     */
    private String firstName;
    private String lastName;
    private String street1;
    private String street2;
    private String city;
    private String email;
    private String stateName;
    private String phone;
    private String zipCode;
    /**
     * Index in the stored address list being edited, or -1 for a new address; saveValidatedAddress
     * replaces that entry only while it is still within the list size and appends otherwise.
     */
    private int editIndex;

    /**
     * Contact picked from the contacts app and not yet applied; it is saved across recreation and
     * set to null once resolveContactChoices fills the form.
     */
    private ContactInfo contactInfo;
    /**
     * Choice dialog most recently shown, so onPause can dismiss it while visible.
     */
    private SingleChoiceDialog<?> dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);

        if(getPIOConfig().isHideStatusBar()) {
            ContentHeightAdjuster.attach(this);
        }

        bindViews();

        // A failure while loading the edited address, such as an index beyond the stored list, is
        // printed and the form stays as it is, so the screen still opens.
        try {
            editIndex = getIntent().getIntExtra("ADDRESS_TO_EDIT", -1);
            if (editIndex != -1) {
                editedAddress = Address.loadAddresses(this).get(editIndex);
                fillForm(editedAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restores a contact picked before recreation so onPostResume can still resolve it.
        if (savedInstanceState != null) {
            Object o = savedInstanceState.get("INSTANCE_STATE_CONTACT_INFO");
            contactInfo = o != null ? (ContactInfo) o : null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("INSTANCE_STATE_CONTACT_INFO", contactInfo);
    }

    private void bindViews() {
        overlayView = (OverlayView) findViewById(R.id.overlay_view);
        scrollView = (ScrollView) findViewById(R.id.scrollview_content);
        addressTypeLayout = findViewById(R.id.layout_address_type);

        firstNameField = (EditText) findViewById(R.id.edittext_first_name);
        lastNameField = (EditText) findViewById(R.id.edittext_last_name);
        street1Field = (AutoCompleteTextView) findViewById(R.id.autocompletetextview_street_1);
        streetProgressBar = (ProgressBar) findViewById(R.id.progressbar_street_1);
        street2Field = (EditText) findViewById(R.id.edittext_street_2);
        cityField = (EditText) findViewById(R.id.edittext_city);
        stateField = (AutoCompleteTextViewFont) findViewById(R.id.edittext_state);
        countryField = (EditText) findViewById(R.id.edittext_country);
        zipCodeField = (AutoCompleteTextViewFont) findViewById(R.id.edittext_zip_code);
        phoneField = (EditText) findViewById(R.id.edittext_phone_num);
        emailField = (EditText) findViewById(R.id.edittext_email);

        // The order of this array sets the order in which Next moves between blank fields and in
        // which focusFirstEmptyField looks for one.
        editFields = new EditText[] { firstNameField, lastNameField, street1Field, street2Field, zipCodeField,
                cityField, stateField, phoneField, emailField };

        TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
            // Walks cyclically from the field after view and checks each field at most once. It
            // returns the first blank one, which is view itself when every other field is filled.
            // It returns null when view is not in the array or no field is blank. For example,
            // with nine fields and view at index 8, offsets 0 through 8 are checked in turn.
            private TextView findNextEmptyField(TextView view) {
                int offset = ViewUtils.indexOfIdentity(editFields, view);
                if (offset != -1) {
                    for (int i = 0; i < editFields.length; ++i) {
                        offset = (offset + 1) % editFields.length;
                        if (StringUtils.isBlank(editFields[offset].getText().toString())) {
                            return editFields[offset];
                        }
                    }
                }

                return null;
            }

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Masks out the flag bits so only the action part of actionId is compared.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {
                    final TextView nextEmptyField = findNextEmptyField(view);
                    if (nextEmptyField != null) {
                        // If a search starting from the target wraps round to the target itself,
                        // it is the only blank field left, so its keyboard action becomes Done;
                        // otherwise it stays Next.
                        int actionType = findNextEmptyField(nextEmptyField) == nextEmptyField ?
                                EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT;
                        nextEmptyField.setImeOptions(actionType);
                        nextEmptyField.requestFocus();
                    }

                    // Next is consumed even when no blank field remains, so focus does not move on
                    // by itself.
                    return true;
                }

                return false;
            }
        };

        for (EditText editText : editFields) {
            editText.setOnEditorActionListener(listener);
        }


        placeAdapter = new PlaceAdapter(this, R.layout.list_item_place_autocomplete);
        // Sets an initial country bias for suggestions; applyCountry sets it again once the
        // country has been loaded in onResume.
        placeAdapter.setCountryCode(getCountry().getCode());
        street1Field.setAdapter(placeAdapter);

        street1Field.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                streetProgressBar.setVisibility(View.VISIBLE);

                PlaceAdapter placeAdapter = (PlaceAdapter) adapterView.getAdapter();
                AutocompletePlace autocompletePlace = placeAdapter.getPlaces().get(position);
                StringBuilder sb = new StringBuilder();

                // Builds the street text from the suggestion terms. Numeric terms are joined with
                // spaces, and the first non-numeric term is appended and ends the loop. For
                // example, terms 12, Main St, Springfield give "12 Main St".
                for (AutocompletePlace.Term term : autocompletePlace.terms) {
                    sb.append(term.value);
                    if (!term.value.matches("[0-9]+")) {
                        break;
                    }
                    sb.append(' ');
                }
                street1Field.setText(sb.toString());
                street2Field.requestFocus();

                // Details arrive asynchronously; the progress bar stays visible until the response
                // fills city, state and zip code.
                ApiClient.getGooglePlacesDetails(autocompletePlace.reference, ActivityAddAddress.this, new ResponseCallback<print.io.beans.Address>() {
                    @Override
                    public void onResponse(print.io.beans.Address address) {
                        streetProgressBar.setVisibility(View.INVISIBLE);

                        // The zip keyboard is numeric only when the returned country name is
                        // United States, ignoring case.
                        if ("United States".equalsIgnoreCase(address.country)) {
                            zipCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
                        } else {
                            zipCodeField.setInputType(InputType.TYPE_CLASS_TEXT);
                        }

                        cityField.setText(address.city);
                        stateField.setText(address.state);
                        zipCodeField.setText(address.postalCode);
                    }
                });
            }
        });

        // The country field reacts to clicks only when the config allows a change; after
        // confirmation the country picker opens, and a new choice is applied when onResume runs
        // applyCountry again.
        if(getPIOConfig().isChangeableCountry()){
            countryField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils.showConfirmDialog(ActivityAddAddress.this,
                            getString(R.string.country_edit_text_warning_message),
                            new ConfirmDialogs.Callback() {
                                @Override
                                public void onResult(BaseHelpDialog dialog, boolean success) {
                                    if (success) {
                                        Intent intent = new Intent(ActivityAddAddress.this, ActivityCountry.class);
                                        startActivity(intent);
                                    }
                                }
                            });
                }
            });
        }

        overlayView.setOnSizeChangeListener(new OverlayView.SizeChangeListener() {
            // Buffer for screen coordinates, reused on each size change.
            private final int[] location = new int[2];

            @Override
            public void onSizeChanged(int oldw, int oldh, int w, int h) {
                EditText focusedField = getFocusedField();
                if (focusedField != null) {
                    focusedField.getLocationOnScreen(location);
                    int visibleHeight = overlayView.getHeight();
                    int lowestPoint = location[1] + focusedField.getHeight();
                    if (visibleHeight < lowestPoint) {
                        scrollView.scrollBy(0, lowestPoint - visibleHeight);
                    }
                }
            }
        });
    }

    public void onClickBack(View v) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Country and currency loading runs on a worker thread. On failure the error dialog
        // appears only while the activity is still resumed; on success applyCountry is posted back
        // to the UI thread.
        ViewUtils.startThread(new Runnable() {
            @Override
            public void run() {
                if (!loadCountryAndCurrency()) {
                    if (isActivityResumed()) {
                        DialogUtils.showErrorDialog(ActivityAddAddress.this);
                    }

                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyCountry();
                    }
                });
            }
        });
    }

    /**
     * Shows the current country's name and stops the field from taking focus, then points
     * autocomplete suggestions, the zip input type and the state list at that country. The first
     * blank field gets focus even when no country is set.
     */
    private void applyCountry() {
        Analytics.sendScreen(this, "Add Address");
        if (getCountry() != null) {
            countryField.setText(getCountry().getName());
            countryField.setFocusable(false);
            placeAdapter.setCountryCode(getCountry().getCode());
            if (CountryCode.US.equalsCode(getCountry().getCode())) {
                zipCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                zipCodeField.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            populateStates();
        }
        focusFirstEmptyField();
    }

    @SuppressWarnings("unchecked")
    private void resolveContactChoices() {
        if (!contactInfo.hasMultipleInfo()) {
            fillFormFromBean(contactInfo.toAddress());
            contactInfo = null;

            dialog = null;
            return;
        }

        if (contactInfo.postalAdresses != null && contactInfo.postalAdresses.size() > 1) {
            final SingleChoiceDialog<PostalAddress> postalDialog = new SingleChoiceDialog<>();
            postalDialog.setTitle(getString(R.string.select_address));
            postalDialog.setItems(contactInfo.postalAdresses);
            postalDialog.setViewFactory(new SingleChoiceDialog.ViewFactory<PostalAddress>() {
                @Override
                public View createSeparatorView(LayoutInflater inflater, ViewGroup parent) {
                    return inflater.inflate(R.layout.item_dialog_separator, parent, false);
                }

                @Override
                public View createItemView(LayoutInflater inflater, ViewGroup parent, PostalAddress item) {
                    View view = inflater.inflate(R.layout.item_dialog_single_choice, parent, false);
                    ((TextView) view.findViewById(R.id.item_text)).setText(item.toString());

                    return view;
                }
            });
            postalDialog.setChoiceListener(new SingleChoiceDialog.ChoiceListener<PostalAddress>() {
                @Override
                public void onCancelled() {
                    // Emptying the list on cancel keeps this dialog from being offered again on
                    // the next pass.
                    contactInfo.postalAdresses.clear();
                    resolveContactChoices();
                }

                @Override
                public void onChoiceSelected(int selected, PostalAddress item) {
                    // Leaving only the chosen entry gives the list a size of one, so the next pass
                    // moves on to the next kind.
                    contactInfo.postalAdresses.clear();
                    contactInfo.postalAdresses.add(item);
                    postalDialog.dismiss();
                    resolveContactChoices();
                }
            });
            // Kept in dialog so onPause can dismiss it; while contactInfo is still set,
            // onPostResume calls this method again and rebuilds the pending dialog.
            postalDialog.show(getSupportFragmentManager(), SingleChoiceDialog.class.getName());
            dialog = postalDialog;

            return;
        }

        if (contactInfo.phoneNumbers != null && contactInfo.phoneNumbers.size() > 1) {
            final SingleChoiceDialog<PhoneNumber> phoneDialog = new SingleChoiceDialog<>();
            phoneDialog.setTitle(getString(R.string.select_phone_number));
            phoneDialog.setItems(contactInfo.phoneNumbers);
            phoneDialog.setViewFactory(new SingleChoiceDialog.ViewFactory<PhoneNumber>() {
                @Override
                public View createSeparatorView(LayoutInflater inflater, ViewGroup parent) {
                    return inflater.inflate(R.layout.item_dialog_separator, parent, false);
                }

                @Override
                public View createItemView(LayoutInflater inflater, ViewGroup parent, PhoneNumber item) {
                    View view = inflater.inflate(R.layout.item_dialog_single_choice, parent, false);
                    ((TextView) view.findViewById(R.id.item_text)).setText(item.toString());

                    return view;
                }
            });
            phoneDialog.setChoiceListener(new SingleChoiceDialog.ChoiceListener<PhoneNumber>() {
                @Override
                public void onCancelled() {
                    contactInfo.phoneNumbers.clear();
                    resolveContactChoices();
                }

                @Override
                public void onChoiceSelected(int selected, PhoneNumber item) {
                    contactInfo.phoneNumbers.clear();
                    contactInfo.phoneNumbers.add(item);
                    phoneDialog.dismiss();
                    resolveContactChoices();
                }
            });
            phoneDialog.show(getSupportFragmentManager(), SingleChoiceDialog.class.getName());
            dialog = phoneDialog;

            return;
        }

        if (contactInfo.emailAddresses != null && contactInfo.emailAddresses.size() > 1) {
            final SingleChoiceDialog<EmailAddress> emailDialog = new SingleChoiceDialog<>();
            emailDialog.setTitle(getString(R.string.select_email));
            emailDialog.setItems(contactInfo.emailAddresses);
            emailDialog.setViewFactory(new SingleChoiceDialog.ViewFactory<EmailAddress>() {
                @Override
                public View createSeparatorView(LayoutInflater inflater, ViewGroup parent) {
                    return inflater.inflate(R.layout.item_dialog_separator, parent, false);
                }

                @Override
                public View createItemView(LayoutInflater inflater, ViewGroup parent, EmailAddress item) {
                    View view = inflater.inflate(R.layout.item_dialog_single_choice, parent, false);
                    ((TextView) view.findViewById(R.id.item_text)).setText(item.toString());

                    return view;
                }
            });
            emailDialog.setChoiceListener(new SingleChoiceDialog.ChoiceListener<EmailAddress>() {
                @Override
                public void onCancelled() {
                    contactInfo.emailAddresses.clear();
                    resolveContactChoices();
                }

                @Override
                public void onChoiceSelected(int selected, EmailAddress item) {
                    contactInfo.emailAddresses.clear();
                    contactInfo.emailAddresses.add(item);
                    emailDialog.dismiss();
                    resolveContactChoices();
                }
            });
            emailDialog.show(getSupportFragmentManager(), SingleChoiceDialog.class.getName());
            dialog = emailDialog;

            return;
        }
    }

    /**
     * Only US and CA get state suggestions. For any other country the adapter receives an empty
     * list, which replaces earlier suggestions.
     */
    private void populateStates() {
        ArrayList<FilterableListAdapter.FilterableItem> states = new ArrayList<>();
        if (CountryCode.US.equalsCode(getCountry().getCode()) || CountryCode.CA.equalsCode(getCountry().getCode())) {
            this.states = State.loadStates(this);
            for (State state : State.filterStates(this.states, getCountry().getCode())) {
                states.add(new StateItem(state));
            }
        }

        FilterableListAdapter stateAdapter = new FilterableListAdapter(this, R.layout.autocomplete_textview, states);
        stateField.setAdapter(stateAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A visible choice dialog is dismissed on pause; contactInfo keeps the unresolved lists
        // for the next onPostResume.
        if (dialog != null && dialog.isVisible()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // A contact stored by onActivityResult is resolved from here, and so is one restored from
        // saved state.
        if (contactInfo != null) {
            resolveContactChoices();
        }
    }

    /**
     * Adapter item whose label is the state's name and whose toString is its code.
     */
    class StateItem implements FilterableListAdapter.FilterableItem {
        private State state;

        public StateItem(State state) {
            this.state = state;
        }

        @Override
        public String getLabel() {
            // Returns the name shown in the suggestion list.
            return state.getName();
        }

        @Override
        public String toString() {
            // Returns the state code rather than the name.
            return state.getCode();
        }
    }

    @Override
    public void onClickHelp(View v) {
        // The keyboard is hidden before the help dialog opens.
        hideKeyboard();
        DialogUtils.showHelp(this, getString(R.string.help_product_add_address));
    }

    public void onClickPickFromContacts(View view) {
        Analytics.sendEvent(this, new AnalyticsEvent(
                "Addresses",
                "Shipping Address - Create New - Pick from Contacts",
                "Shipping Address - Create New - Pick from Contacts", 0L));

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        // The request code 49158 is matched again in onActivityResult.
        startActivityForResult(intent, 49158);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 49158 && resultCode == RESULT_OK) {
            // contactInfo is kept even when hasAddress() is false, so onPostResume still applies
            // the rest of the contact after the message.
            contactInfo = readContact(data);
            if (contactInfo != null && !contactInfo.hasAddress()) {
                showMessageId(R.string.no_address_saved_for_contact);
            }
        }
    }

    /**
     * Reads the picked contact's id from the returned URI, then queries the Data table for its
     * structured name and loads its postal addresses, emails and phones by that id. It returns
     * null when the URI query gives no row. The names come from the first structured-name row,
     * ordered by given name.
     */
    private ContactInfo readContact(Intent data) {
        Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }

        ContactInfo contactInfo = new ContactInfo();

        long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        cursor.close();

        Cursor names = getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.MIMETYPE + " = ? AND " +
                        ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?",
                new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, Long.toString(contactId) },
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

        if (names.moveToFirst()) {
            contactInfo.firstName = names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            contactInfo.lastName = names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        }
        names.close();

        contactInfo.postalAdresses = loadPostalAddresses(contactId);
        contactInfo.emailAddresses = loadEmailAddresses(contactId);
        contactInfo.phoneNumbers = loadPhoneNumbers(contactId);

        return contactInfo;
    }

    /**
     * Fills the form from the bean built out of a contact, while fillForm takes a stored Address;
     * both then focus the first blank field, and both do nothing for null.
     */
    private void fillFormFromBean(print.io.beans.Address address) {
        if (address != null) {
            firstNameField.setText(address.firstName);
            lastNameField.setText(address.lastName);
            street1Field.setText(address.street);
            street2Field.setText(address.street2);
            cityField.setText(address.city);
            stateField.setText(address.state);
            zipCodeField.setText(address.postalCode);
            phoneField.setText(address.phoneNumber);
            emailField.setText(address.emailAddress);

            focusFirstEmptyField();
        }
    }

    private void fillForm(Address address) {
        if (address != null) {
            firstNameField.setText(address.getFirstName());
            lastNameField.setText(address.getLastName());
            street1Field.setText(address.getLine1());
            street2Field.setText(address.getLine2());
            cityField.setText(address.getCity());
            stateField.setText(address.getState());
            zipCodeField.setText(address.getPostalCode());
            phoneField.setText(address.getPhone());
            emailField.setText(address.getEmail());

            focusFirstEmptyField();
        }
    }

    /**
     * Corresponds to PostalAddress attribute in Contact Structure
     */
    private List<PostalAddress> loadPostalAddresses(long contactId) {
        // Each structured-postal row of the contact becomes one PostalAddress with its type; the
        // list is empty when the contact has none.
        List<PostalAddress> postalAddresses = new ArrayList<>(2);
        Cursor addresses = getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? AND "
                        + ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + " = ?",
                new String[] { Long.toString(contactId), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE }, null);

        while (addresses.moveToNext()) {
            PostalAddress address = new PostalAddress();
            address.street = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
            address.city = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
            address.state = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
            address.postalCode = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
            address.country = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
            address.type = addresses.getInt(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
            postalAddresses.add(address);
        }
        addresses.close();

        return postalAddresses;
    }

    /**
     * Corresponds to EmailAddress attribute in Contact Structure
     */
    private List<EmailAddress> loadEmailAddresses(long contactId) {
        // One EmailAddress per email row of the contact, with its type; the list is empty when
        // there are none.
        List<EmailAddress> emailAddresses = new ArrayList<>(2);
        String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
        String[] params = new String[] { Long.toString(contactId) };
        Cursor addresses = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null, where, params, null);
        while (addresses.moveToNext()) {
            EmailAddress emailAddress = new EmailAddress();
            emailAddress.address = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
            emailAddress.type = addresses.getInt(addresses.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
            emailAddresses.add(emailAddress);
        }
        addresses.close();

        return emailAddresses;
    }

    /**
     * Corresponds to PhoneNumber attribute in Contact Structure
     */
    private List<PhoneNumber> loadPhoneNumbers(long contactId) {
        // One PhoneNumber per phone row of the contact, with its type; the list is empty when
        // there are none.
        List<PhoneNumber> phoneNumbers = new ArrayList<>(2);
        String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        String[] params = new String[] { Long.toString(contactId) };
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, where, params, null);
        while (phones.moveToNext()) {
            PhoneNumber phoneNumber = new PhoneNumber();
            phoneNumber.number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneNumber.type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            phoneNumbers.add(phoneNumber);
        }
        phones.close();

        return phoneNumbers;
    }

    @Override
    public void onBackPressed() {
        // While the address-type panel is open, Back only closes it. Otherwise, when no addresses
        // are stored, the cart screen is started with clear-top and single-top flags before this
        // activity finishes.
        if (addressTypeLayout.isShown()) {
            addressTypeLayout.setVisibility(View.GONE);
        } else {
            List<Address> addressList = Address.loadAddresses(this);
            if (ViewUtils.isEmptyOrNull(addressList)) {
                Intent intent = new Intent(this, ActivityShoppingCart.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            hideKeyboard();
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    public void onClickSaveAddress(View v) {
        // Resets every field background, then checks the fields in form order and stops at the
        // first failure, marking that field and showing a message. Zip code and state are required
        // only for US. On success the address-type panel is shown instead of saving.
        ViewUtils.setBackgroundColorAll(getResources().getColor(R.color.edit_text_valid_data), editFields);

        firstName = firstNameField.getText().toString();
        if (StringUtils.isBlank(firstName)) {
            showMessageId(R.string.first_name_empty);
            markInvalid(firstNameField);
            return;
        }

        lastName = lastNameField.getText().toString();
        if (StringUtils.isBlank(lastName)) {
            showMessageId(R.string.last_name_empty);
            markInvalid(lastNameField);
            return;
        }

        street1 = street1Field.getText().toString();
        if (StringUtils.isBlank(street1)) {
            showMessageId(R.string.street_empty);
            markInvalid(street1Field);
            return;
        }

        street2 = street2Field.getText().toString();

        zipCode = zipCodeField.getText().toString();
        if (StringUtils.isBlank(zipCode) && CountryCode.US.equalsCode(getCountry().getCode())) {
            showMessageId(R.string.zip_code_empty);
            markInvalid(zipCodeField);
            return;
        }

        city = cityField.getText().toString();
        if (StringUtils.isBlank(city)) {
            showMessageId(R.string.city_empty);
            markInvalid(cityField);
            return;
        }

        stateName = null;

        // For US and CA, a typed state name that exactly matches a loaded name, case included, is
        // replaced by that state's code. Anything else, including a typed code, is kept as typed.
        if (CountryCode.US.equalsCode(getCountry().getCode()) || CountryCode.CA.equalsCode(getCountry().getCode())) {
            if(states != null) {
                for (State state : states) {
                    if(stateField.getText().toString().equals(state.getName())){
                        stateName = state.getCode();
                        break;
                    }
                }
            }

            if(stateName == null){
                stateName = stateField.getText().toString();
            }
        }
        else {
            stateName = stateField.getText().toString();
        }

        // The required-state check reads the raw field text, not the resolved stateName.
        if (StringUtils.isBlank(stateField.getText().toString()) && CountryCode.US.equalsCode(getCountry().getCode())) {
            showMessageId(R.string.state_empty);
            markInvalid(stateField);
            return;
        }

        phone = phoneField.getText().toString();

        // US phones need at least 10 digits and other countries at least 5; for example, a 9-digit
        // US number fails, while "12345" passes elsewhere.
        int minSize = CountryCode.US.equalsCode(getCountry().getCode()) ? 10 : 5;
        if (!phone.matches("[0-9]+")) {
            showMessageId(R.string.phone_number_digits_only);
            markInvalid(phoneField);
            return;
        }

        // minSize is passed into the message so the toast names the required length.
        if (StringUtils.isBlank(phone) || phone.length() < minSize) {
            showToast(getString(R.string.phone_number_empty, Integer.toString(minSize)));
            markInvalid(phoneField);
            return;
        }

        email = emailField.getText().toString();
        if (StringUtils.isBlank(email)) {
            showMessageId(R.string.email_empty);
            markInvalid(emailField);
            return;
        }

        if (!ViewUtils.isValidEmail(email)) {
            showMessageId(R.string.not_valid_mail);
            markInvalid(emailField);
            return;
        }

        hideKeyboard();

        // Showing the panel is the only result of a successful check; submission waits for the
        // residential or business choice.
        addressTypeLayout.setVisibility(View.VISIBLE);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void markInvalid(View view) {
        // Keeps the field's padding while swapping in the invalid background, then focuses the
        // field.
        ViewUtils.setBackgroundResourceKeepPadding(view, R.drawable.edit_text_invalid);
        view.requestFocus();
    }

    public void onClickResidentialAddress(View v) {
        submitAddress(false);
    }

    public void onClickBusinessAddress(View v) {
        submitAddress(true);
    }

    private void submitAddress(boolean isBusinessAddress) {
        // Names, street lines, city and state are upper-cased; the country code, zip code, phone
        // and email are used as typed. In the validation callback, release() and refocusing happen
        // first. On a worker thread the address is then saved, and the activity finishes with
        // RESULT_OK from the callback passed to the second release.
        addressTypeLayout.setVisibility(View.GONE);

        newAddress = new Address(StringUtils.toUpper(firstName), StringUtils.toUpper(lastName),
                StringUtils.toUpper(street1), StringUtils.toUpper(street2),
                StringUtils.toUpper(city), StringUtils.toUpper(stateName),
                getCountry().getCode(), zipCode, isBusinessAddress, phone, email);

        ApiClient.validateAddress(newAddress, this, new ResponseCallback<ValidateAddressResponse>() {
            @Override
            public void onResponse(final ValidateAddressResponse response) {
                release();
                focusFirstEmptyField();

                ViewUtils.startThread(new Runnable() {
                    @Override
                    public void run() {
                        saveValidatedAddress(response);

                        release(new KeepAliveLock.Callback() {
                            @Override
                            public void onResult(boolean status) {
                                setResult(Activity.RESULT_OK);
                                finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        });
                    }
                });
            }
        });
    }

    private void saveValidatedAddress(ValidateAddressResponse response) {
        ProposedAddress proposedAddress = response.getProposedAddress();
        if (response.getScore() >= 88 && proposedAddress != null) {
            newAddress.setCity(proposedAddress.getCity());
            newAddress.setState(proposedAddress.getStateOrProvinceCode());
            newAddress.setPostalCode(proposedAddress.getPostalCode());

            if (proposedAddress.getStreetLines().length > 0) {
                newAddress.setLine1(proposedAddress.getStreetLines()[0]);
            }
        }

        // The list is reloaded from storage here, and a null result is treated as an empty list.
        List<Address> addresses = Address.loadAddresses(this);
        if (addresses == null) {
            addresses = new ArrayList<>();
        }

        // For example, editIndex 2 with three stored addresses replaces the third; with only two
        // stored the address is appended.
        if (editIndex > -1 && addresses.size() > editIndex) {
            addresses.set(editIndex, newAddress);
            logger.info("Existing address edited. Verification score: " + response.getScore());
        } else {
            addresses.add(newAddress);
            logger.info("Added new address. Verification score: " + response.getScore());
        }
        Address.saveAddresses(this, addresses);
    }

    private EditText getFocusedField() {
        // Only fields in editFields are checked, so the country field is never returned.
        for (EditText field : editFields) {
            if (field.isFocused()) {
                return field;
            }
        }

        return null;
    }

    private void focusFirstEmptyField() {
        // Focuses the first blank field in array order. When every field is filled, focus is
        // cleared from the focused field and the keyboard is hidden.
        for (EditText field : editFields) {
            if (StringUtils.isBlank(field.getText().toString())) {
                field.requestFocus();
                return;
            }
        }

        EditText field = getFocusedField();
        if (field != null) {
            field.clearFocus();
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        // Hides the soft keyboard through the form's fields.
        ViewUtils.hideSoftInput(this, editFields);
    }

    private void showMessageId(int message) {
        // Takes a string resource id, while showToast takes text that has already been formatted.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

}
