/*
 * Takes a group, subgroup and tag list, copies them onto the activity, replacing any earlier tags,
 * then runs applyGroupFilter with this new selection.
 */
package ir.zallemex.supermarket.product.product

class FilterSelectionUpdate(val product: ActivityListProduct) : (Long, Long, ArrayList<Long>) -> Unit {
    override fun invoke(groupId: Long, subGroupId: Long, tagIds: ArrayList<Long>) {
        product.groupId = groupId
        product.subGroupId = subGroupId
        // تگ‌های انتخابی را ذخیره می‌کنیم
        product.selectedTags.clear()
        product.selectedTags.addAll(tagIds)
        product.applyGroupFilter()
    }
}
