/*
 * Abstract base type for invoices; it declares no fields or methods.
 */
package ir.zallemex.supermarket.invoice;

public abstract class InvoiceBase {

}
