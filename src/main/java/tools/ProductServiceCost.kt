package tools

/** The search adapter's name for a product, SKU, service or invoice cost entry. */
typealias ProductServiceCost = ProductListItem
