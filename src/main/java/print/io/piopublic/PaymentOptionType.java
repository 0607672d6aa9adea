/*
 * Plain constants naming the two payment options; no behaviour is attached.
 */
package print.io.piopublic;

/**
 * Payment options the payment screen can offer.
 */
public enum PaymentOptionType {
	CREDIT_CARD, PAY_PAL
}
