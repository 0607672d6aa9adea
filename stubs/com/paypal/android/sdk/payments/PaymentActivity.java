// Stand-in for the PayPal Android SDK's PaymentActivity: billing can't be had here, so it answers
// RESULT_CANCELED (unpaid) at once, unless a test's own call to setTestConfirmation set a confirmation,
// which it then returns with RESULT_OK (used once).
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
	public static final int RESULT_EXTRAS_INVALID = Activity.RESULT_FIRST_USER + 1;

	private static PaymentConfirmation testConfirmation;

	public static void setTestConfirmation(PaymentConfirmation confirmation) {
		testConfirmation = confirmation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayPalPayment payment = getIntent() != null ? (PayPalPayment) getIntent().getParcelableExtra(EXTRA_PAYMENT) : null;
		PaymentConfirmation confirmation = testConfirmation;
		testConfirmation = null;
		if (payment == null) {
			setResult(RESULT_EXTRAS_INVALID, new Intent().putExtra("com.paypal.android.ERROR_MESSAGE", "Missing payment"));
		} else if (confirmation != null) {
			confirmation.setPayment(payment);
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, confirmation));
		} else {
			setResult(RESULT_CANCELED);
		}
		// Finishes inside onCreate, so no screen is ever shown; the SDK's activity keeps its
		// payment screens up until the buyer pays or cancels.
		finish();
	}
}
