/*
 * Maps notification type strings to a fixed set of category keys and display labels, and decides
 * whether an event came after an open time. label goes through category, so every unknown type
 * becomes "other" and then "Other alerts".
 */
package lk.posex.app

object NotificationGrouping {
    fun category(type: String) = when (type) {
        "sales", "credit_sales", "edited_bills" -> "sales"
        "held_bills" -> "held_bills"
        "refunds" -> "refunds"
        "cash_registers", "cash_register_opened", "cash_register_closed" -> "cash_registers"
        "customers", "new_customers", "credit_payments" -> "customers"
        "staff", "new_employees", "employee_dayoffs", "employee_loans", "employee_clock", "salary_paid" -> "staff"
        "suppliers", "new_suppliers" -> "suppliers"
        "supplier_bills" -> "supplier_bills"
        "expenses" -> "expenses"
        "quick_items" -> "quick_items"
        "charges" -> "charges"
        "exchanges", "exchange_tokens" -> "exchanges"
        "daily_totals" -> "daily_totals"
        else -> "other"
    }
    fun label(type: String) = when (category(type)) {
        "sales" -> "Sales"
        "held_bills" -> "Held bills"
        "refunds" -> "Refunds"
        "cash_registers" -> "Cash registers"
        "customers" -> "Customers"
        "staff" -> "Staff"
        "suppliers" -> "Suppliers"
        "supplier_bills" -> "Supplier bills"
        "expenses" -> "Expenses"
        "quick_items" -> "Quick items"
        "charges" -> "Charges"
        "exchanges" -> "Exchanges"
        "daily_totals" -> "Daily totals"
        else -> "Other alerts"
    }
    /**
     * Any site value other than the two listed, including an empty one, shows the test host.
     */
    fun siteLabel(site: String) = when (site) {
        "WEBSITE_APP" -> "shopapp.example/app"; "WEBSITE_TEST" -> "shopapp.example/test"; else -> "test.shopapp.example" }
    /**
     * An event time of zero or less counts as missing and never passes. An event at exactly
     * openedAt also returns false.
     */
    fun afterOpen(eventAt: Long, openedAt: Long) = eventAt > 0 && eventAt > openedAt
}
