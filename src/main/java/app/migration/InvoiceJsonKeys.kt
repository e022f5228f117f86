package app.migration

/**
 * Keys of a legacy invoice's content JSON besides its "product_list": the invoice header object
 * with the date, and the customer object with name, phone and address.
 */
object InvoiceJsonKeys {
    const val dateObject = "invoice"
    const val dateField = "date"
    const val customerObject = "customer"
    const val nameField = "name"
    const val phoneField = "phone"
    const val addressField = "address"
}
