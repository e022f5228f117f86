/*
 * Lets the user pick one main category, at most one subcategory under it and any number of tags,
 * and, when not in select mode, add, rename and delete them, using three flex sections stacked
 * inside the screen's item list. A caller starts it with launch, which stores a callback in the
 * companion object and passes the current choice as intent extras. onResume reads those extras
 * into primaryGroupId, secondaryGroupId and selectedTags and rebuilds the sections. Chip handlers
 * then change these shared values, the search box filters the cached category arrays, and the save
 * button returns both ids as an activity result and passes ids plus tags to the stored callback.
 */
package ir.zallemex.supermarket.product.category

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import ir.zallemex.supermarket.R
import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValue
import tools.Extensions
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MyFlexView
import tools.custom_views.ViewFactory

class ActivityChooseCategory : ActivityRoot() {

    /**
     * Id of the chosen main category, where 0 means none is chosen; most handlers test for 0
     * before loading or adding subcategories.
     */
    var primaryGroupId: Long = 0
    /**
     * Id of the chosen subcategory, where 0 means none; only one can be chosen at a time because
     * clearSecondaryIcons runs before a chip is marked.
     */
    var secondaryGroupId: Long = 0
    /**
     * Read from the intent in onCreate; when true, the add buttons of all three sections are not
     * created.
     */
    var selectMode: Boolean = false
    /**
     * Button returned by lytSub.addButton for adding a subcategory; refreshSecondary shows it and
     * the main chip's cancel icon hides it.
     */
    lateinit var subBtn: View
    /**
     * Ids of checked tags. onCreate creates the list, onResume refills it from the '#'-separated
     * extra, tag chips toggle entries in it, and the save button passes it to the callback.
     */
    lateinit var selectedTags: ArrayList<Long>
    lateinit var lytMain: MyFlexView
    lateinit var lytSub: MyFlexView
    lateinit var lytTag: MyFlexView
    /**
     * These three lists hold the last loaded data, so the search box filters them without querying
     * again.
     */
    lateinit var arrayPrimary: ArrayList<ProductCategory.CategoryItem>
    lateinit var arraySecondary: ArrayList<ProductCategory.CategoryItem>
    lateinit var arrayTags: ArrayList<ProductCategory.CategoryItem>
    /**
     * True while the search box holds text; it makes a subcategory tap rebuild the main section
     * around that subcategory's parent.
     */
    var searching = false
    /**
     * Set when refreshSecondary found no children and drew only the hint; showAddGroupPopup resets
     * lytSub and clears this before adding the first subcategory.
     */
    var subEmpty = false

    companion object {
        /**
         * Held in the companion, so it outlives any single activity instance; it stays
         * uninitialised until the first launch, which is why hasSelectWork guards the call on
         * save.
         */
        private lateinit var selectWork: (Long, Long, ArrayList<Long>) -> Unit

        private fun hasSelectWork() = ::selectWork.isInitialized

        /**
         * The callback is stored before the activity starts, so it is in place by the time save is
         * pressed. selectedTags is a '#'-joined id string, e.g. "4#9", which onResume turns into
         * [4, 9]; ids of 0 mean nothing is preselected.
         */
        fun launch(
            activity: Activity,
            productId: Long = 0L,
            primaryId: Long = 0L,
            secondaryId: Long = 0L,
            selectedTags: String = "",
            isSelectMode: Boolean = false,
            work: (Long, Long, ArrayList<Long>) -> Unit,
        ) {
            selectWork = work
            val intent =
                Intent(activity, ActivityChooseCategory::class.java).apply {
                    putExtra("product_id", productId)
                    putExtra("isSelectMode", isSelectMode)
                    putExtra("selectedPrimaryGroup", primaryId)
                    putExtra("selectedSecondaryGroup", secondaryId)
                    putExtra("selectedTags", selectedTags)
                }
            activity.startActivity(intent)
        }
    }

    /**
     * Zeroes primaryGroupId first, so after this call no main category counts as chosen. It then
     * draws one chip per root category and puts the "select a category first" hint in the
     * subcategory section.
     */
    fun refreshPrimary() {
        primaryGroupId = 0
        lytMain.resetFlex()
        arrayPrimary = ProductCategory.getRootCategories()
        for (item in arrayPrimary)
            addPrimaryItem(item.id, item.name)
        // If no chip was added, a hint takes the place of the empty list.
        if (lytMain.flex.childCount < 1)
            lytMain.addFlexItem(ViewFactory.createHintTextView(this, getString(R.string.no_cat_avilable),))
        lytSub.resetFlex()
        lytSub.addFlexItem(ViewFactory.createHintTextView(this, getString(R.string.please_select_category_first)))
        lytSub.clearBtn.visibility = View.GONE
    }

    /**
     * Loads the children of the primaryGroupId field, not of the argument; selectedId only decides
     * which chip is drawn checked. For example, with children 5 and 7 and selectedId 7, chip 7
     * gets the check; with selectedId 0, none does, because 0 never passes the first test.
     */
    fun refreshSecondary(selectedId: Long) {
        lytSub.resetFlex()
        subBtn.visibility = View.VISIBLE
        arraySecondary = ProductCategory.getSubCategories(primaryGroupId)
        for (item in arraySecondary)
            if (selectedId > 0 && item.id == selectedId)
                addSecondaryItem(item.id, primaryGroupId, item.name, true)
            else
                addSecondaryItem(item.id, primaryGroupId, item.name, false)
        // When nothing was added, the hint names the parent by replacing '$' in the string
        // resource, and subEmpty is set.
        if (lytSub.flex.childCount == 0) {
            lytSub.addFlexItem(
                ViewFactory.createHintTextView(
                    this,
                    getString(R.string.no_sub_cat_for_x).replace("$", ProductCategory.getCategoryName(primaryGroupId)),
                ),
            )
            subEmpty = true
        }
    }

    /**
     * Tags are loaded afresh each time; addTagItem checks any chip whose id is already in
     * selectedTags, so checked state survives a redraw.
     */
    fun refreshTags() {
        lytTag.resetFlex()
        arrayTags = ProductCategory.getTypeThreeCategories()
        for (item in arrayTags)
            addTagItem(item.id, item.name)
        if (lytTag.flex.childCount < 1) lytTag.addFlexItem(ViewFactory.createHintTextView(this, getString(R.string.no_product_tag_exists)))
    }

    /**
     * Hides the check icon on every child of the subcategory section, so single selection holds
     * before one chip is marked. A hint text view has no ivIcon child, so its lookup gives null
     * and the safe call skips it.
     */
    fun clearSecondaryIcons() {
        val childCount: Int = lytSub.flex.childCount
        for (i in 0 until childCount) {
            val imageToCheck: View? = lytSub.flex.getChildAt(i).findViewById(R.id.ivIcon)
            imageToCheck?.visibility = View.GONE
        }
    }

    // type: 1 = main category, 2 = subcategory, 3 = tag
    fun showGroupOptions(
        view: View,
        id: Long,
        type: Int,
    ) {
        // Long-press menu for a chip, offering rename and delete; the type is passed through to
        // the delete dialog.
        val dialogView: View = layoutInflater.inflate(R.layout.popup_default, null)
        val dialog = PopUps.createDialog(this, dialogView)
        (dialogView.findViewById<View>(R.id.tvTitle) as TextView).text = getText(R.string.more)
        // The dialog is shown only while the activity is not finishing; its option rows are added
        // after show.
        if (!isFinishing) dialog.show()
        val lytItems = dialogView.findViewById<LinearLayout>(R.id.lytItems)
        dialogView.findViewById<View>(R.id.lytYesNo).visibility = View.GONE
        dialogView.findViewById<View>(R.id.lytOk).visibility = View.GONE
        // Each option opens its next dialog and then dismisses this menu.
        AppUtils.addOptionItem(self, lytItems, getString(R.string.edit_name), getString(R.string.edit)) {
            showEditGroupName(view, id)
            dialog.dismiss()
        }
        AppUtils.addOptionItem(
            self,
            lytItems,
            getString(R.string.delete),
            getString(R.string.delete_dot),
        ) {
            showGroupOptionDialog(view, id, type)
            dialog.dismiss()
        }
        AppUtils.styleViews(dialogView as ViewGroup)
    }

    /**
     * The field is prefilled from the chip's tvName. On save, the name is renamed in storage and
     * the chip's label is set directly, without reloading the section. An empty name shows a
     * message and keeps the dialog open.
     */
    fun showEditGroupName(
        view: View,
        id: Long,
    ) {
        val view2 = view.findViewById<TextView>(R.id.tvName)
        val dialogView = layoutInflater.inflate(R.layout.popup_default, null)
        val dialog = PopUps.createDialog(this, dialogView)
        (dialogView.findViewById<View>(R.id.tvTitle) as TextView).text = getText(R.string.edit)
        val lytItems = dialogView.findViewById<LinearLayout>(R.id.lytItems)
        dialogView.findViewById<View>(R.id.lytYesNo).visibility = View.GONE
        dialogView.findViewById<View>(R.id.lytOk).visibility = View.GONE
        lytItems.gravity = Gravity.CENTER
        if (!isFinishing) dialog.show()
        val etText = MyEditText(self, lytItems, view2.text.toString(), getString(R.string.group_name_alert))
        MyBtn(self, lytItems, text = getString(R.string.save)) {
            val name = etText.getString()
            if (name.isEmpty()) {
                AppUtils.showMessage(this, getString(R.string.err_empty_cat_name))
                return@MyBtn Unit
            }
            ProductCategory.renameCategory(id, name)
            view2.text = name
            dialog.dismiss()
        }
        AppUtils.styleViews(dialogView as ViewGroup)
    }

    /**
     * Builds the confirmation title as the type's label, a '-', and the category name, plus a
     * warning that depends on the type. A type other than 1, 2 or 3 leaves both empty. Only on
     * "yes" is the category deleted and the sections updated.
     */
    fun showGroupOptionDialog(
        view: View?,
        id: Long,
        type: Int,
    ) {
        var question = ""
        var yesMsg = ""
        when (type) {
            1 -> {
                question = getString(R.string.remove_category) + "-" + ProductCategory.getCategoryName(id)
                yesMsg = getString(R.string.delete_all_subcategories_alert)
            }

            2 -> {
                question = getString(R.string.remove_subcategory) + "-" + ProductCategory.getCategoryName(id)
                yesMsg = getString(R.string.this_subcategory_will_be_deleted)
            }

            3 -> {
                question = getString(R.string.remove_tag) + "-" + ProductCategory.getCategoryName(id)
                yesMsg = getString(R.string.this_tag_will_be_deleted)
            }
        }
        PopUps.showDefaultPopUp(
            self,
            question,
            yesMsg,
            getString(R.string.cancel),
            getString(R.string.yes),
        ) {
            // Deletion runs before any redraw, so the reloaded lists no longer contain the removed
            // id.
            ProductCategory.deleteCategory(id)
            when (type) {
                // refreshPrimary already zeroes primaryGroupId; secondaryGroupId is also reset,
                // because the chosen subcategory belonged to the main list that was just rebuilt.
                1 -> {
                    lytSub.resetFlex()
                    lytMain.removeView(view)
                    refreshPrimary()
                    if (primaryGroupId == id) primaryGroupId = 0
                    secondaryGroupId = 0
                }

                // The subcategory choice is cleared only when the deleted chip was the chosen one.
                // For example, with 5 chosen and 8 deleted, the list is redrawn with 5 still
                // checked.
                2 -> {
                    lytSub.removeView(view)
                    if (secondaryGroupId == id) secondaryGroupId = 0
                    refreshSecondary(secondaryGroupId)
                }

                3 -> {
                    lytSub.removeView(view)
                    refreshTags()
                }
            }
        }
    }

    /**
     * Type 1 adds a main category and type 2 a subcategory; type 2 is refused with a toast until a
     * main category is chosen.
     */
    fun showAddGroupPopup(type: Int) {
        if (type == 2 && primaryGroupId == 0L) {
            AppUtils.showToastRes(this, R.string.please_select_category_first)
            return
        }
        val dialogView = layoutInflater.inflate(R.layout.popup_default, null)
        val dialog = PopUps.createDialog(this, dialogView)
        (dialogView.findViewById<View>(R.id.tvTitle) as TextView).text = getText(R.string.add)
        if (!isFinishing) dialog.show()
        val lytItems = dialogView.findViewById<LinearLayout>(R.id.lytItems)
        dialogView.findViewById<View>(R.id.lytYesNo).visibility = View.GONE
        dialogView.findViewById<View>(R.id.lytOk).visibility = View.GONE
        lytItems.gravity = Gravity.CENTER
        var hintText = ""
        when (type) {
            1 -> {
                hintText = getString(R.string.new_category_enter_name_alert)
            }

            2 -> {
                hintText = getString(R.string.new_subcategory_enter_name_alert)
            }
        }
        // The field's hint comes from the type chosen above.
        val etText = MyEditText(self, lytItems, hint = hintText)
        MyBtn(self, lytItems, text = getString(R.string.save)) {
            val name = etText.getString()
            // An empty name puts a note on the field and returns early, so the dialog stays open.
            if (name.isEmpty()) {
                etText.setHintDescRes(R.string.empty_value)
                return@MyBtn Unit
            }
            when (type) {
                1 -> {
                    // Duplicate names are checked per parent and type; root categories use parent
                    // 0 and type 1.
                    if (ProductCategory.isNameExists(name, 0, 1)) {
                        AppUtils.showToastRes(this, R.string.this_category_already_exists_alert)
                        return@MyBtn Unit
                    }
                    ProductCategory.addRootCategory(name)
                    refreshPrimary()
                }

                2 -> {
                    // Checked again because the dialog can stay open while the main choice
                    // changes.
                    if (primaryGroupId == 0L) {
                        AppUtils.showToastRes(this, R.string.please_select_main_group_dot)
                        return@MyBtn Unit
                    }
                    if (ProductCategory.isNameExists(name, primaryGroupId, 2)) {
                        // Group name already exists
                        AppUtils.showToastRes(this, R.string.this_subcategory_already_exists_alert)
                        return@MyBtn Unit
                    }
                    if (subEmpty) {
                        lytSub.resetFlex()
                        subEmpty = false
                    }
                    ProductCategory.addSubCategory(primaryGroupId, name)
                    // The section is redrawn with no chip checked.
                    refreshSecondary(0)
                }
            }
            // Reached only after a successful add; every early return leaves the dialog open.
            dialog.dismiss()
        }
        AppUtils.styleViews(dialogView as ViewGroup)
    }

    /**
     * Tapping a main chip chooses it: the section is cut down to this one chip, a cancel icon
     * appears on it, and its subcategories load. Tapping the cancel icon restores the full list
     * and clears both ids. A long press opens the edit/delete menu.
     */
    fun addPrimaryItem(
        id: Long,
        name: String,
    ) {
        val flexChipItem = layoutInflater.inflate(R.layout.item_main_group, null)
        val tvName = flexChipItem.findViewById<TextView>(R.id.tvName)
        val ivIcon = flexChipItem.findViewById<TextView>(R.id.ivIcon)
        tvName.text = name
        ivIcon.visibility = View.GONE
        val drawable =
            flexChipItem
                .findViewById<View>(R.id.lytCircleColor)
                .background as GradientDrawable
        drawable.setColor(ContextCompat.getColor(this, R.color.color_sky_blue))
        flexChipItem.setOnClickListener {
            primaryGroupId = id
            // The section is reset, then this same chip is added back, so only the chosen category
            // stays visible.
            lytMain.resetFlex()
            lytMain.addFlexItem(flexChipItem)
            ivIcon.visibility = View.VISIBLE
            ivIcon.text = getText(R.string.ic_cancel)
            ivIcon.tag = "icon"
            // This cancel handler is attached only after a tap; onResume attaches its own for a
            // preselected category.
            ivIcon.setOnClickListener {
                refreshPrimary()
                subBtn.visibility = View.GONE
                lytSub.resetFlex()
                lytSub.addFlexItem(ViewFactory.createHintTextView(this, getString(R.string.please_select_category_first)))
                primaryGroupId = 0
                secondaryGroupId = 0
            }
            refreshSecondary(0)
        }
        flexChipItem.setOnLongClickListener {
            showGroupOptions(flexChipItem, id, 1)
            false
        }
        AppUtils.styleViews(flexChipItem as ViewGroup)
        lytMain.addFlexItem(flexChipItem)
    }

    /**
     * The primaryGroupId parameter hides the field of the same name; it carries the parent id,
     * which a tap during search uses to restore the main section.
     */
    fun addSecondaryItem(
        id: Long,
        primaryGroupId: Long,
        name: String,
        isSelected: Boolean,
    ) {
        val flexChipItem = layoutInflater.inflate(R.layout.item_main_group, null)
        val tvName = flexChipItem.findViewById<TextView>(R.id.tvName)
        val ivIcon = flexChipItem.findViewById<TextView>(R.id.ivIcon)
        tvName.text = name
        ivIcon.visibility = View.GONE
        val drawable =
            flexChipItem
                .findViewById<View>(R.id.lytCircleColor)
                .background as GradientDrawable
        drawable.setColor(ContextCompat.getColor(this, R.color.blue_gray_shadow_c))
        flexChipItem.setOnClickListener {
            // A visible icon means this chip is checked: a tap on an unchecked chip checks it and
            // stores its id, and a tap on a checked chip clears the choice to 0.
            if (ivIcon.visibility == View.GONE) {
                secondaryGroupId = id
                clearSecondaryIcons()
                ivIcon.tag = "icon"
                ivIcon.visibility = View.VISIBLE
                ivIcon.text = getText(R.string.ic_done)
            } else if (ivIcon.visibility == View.VISIBLE) {
                secondaryGroupId = 0
                clearSecondaryIcons()
                ivIcon.visibility = View.GONE
            }
            // While searching, the main section may list only matching items. Choosing a
            // subcategory then shows its parent as the single chosen chip, with a cancel icon, and
            // copies the parent id into the field.
            if (searching) {
                lytMain.resetFlex()
                addPrimaryItem(primaryGroupId, ProductCategory.getCategoryName(primaryGroupId))
                this.primaryGroupId = primaryGroupId
                lytMain.getChildAt(0).findViewById<View>(R.id.ivIcon).visibility = View.VISIBLE
                lytMain.getChildAt(0).findViewById<TextView>(R.id.ivIcon).text = getText(R.string.ic_cancel)
            }
        }
        // A tap on the icon is forwarded to the chip, so it toggles the same way.
        ivIcon.setOnClickListener { flexChipItem.callOnClick() }
        // Marks the chip at creation; clearSecondaryIcons first unchecks any chip already in the
        // section.
        if (isSelected) {
            secondaryGroupId = id
            clearSecondaryIcons()
            ivIcon.visibility = View.VISIBLE
            ivIcon.text = getText(R.string.ic_done)
        }
        flexChipItem.setOnLongClickListener {
            showGroupOptions(flexChipItem, id, 2)
            false
        }
        AppUtils.styleViews(flexChipItem as ViewGroup)
        lytSub.addFlexItem(flexChipItem)
    }

    /**
     * Tags allow multiple selection. Each tap toggles the icon and adds or removes the id in
     * selectedTags, and chips whose id is already listed are drawn checked.
     */
    fun addTagItem(
        id: Long,
        name: String,
    ) {
        val flexChipItem = layoutInflater.inflate(R.layout.item_main_group, null)
        val tvName = flexChipItem.findViewById<TextView>(R.id.tvName)
        val ivIcon = flexChipItem.findViewById<TextView>(R.id.ivIcon)
        tvName.text = name
        ivIcon.visibility = View.GONE
        val drawable =
            flexChipItem
                .findViewById<View>(R.id.lytCircleColor)
                .background as GradientDrawable
        drawable.setColor(ContextCompat.getColor(this, R.color.indigo_chip_rect_c))
        flexChipItem.setOnClickListener {
            if (ivIcon.visibility == View.GONE) {
                ivIcon.tag = "icon"
                ivIcon.visibility = View.VISIBLE
                ivIcon.text = getText(R.string.ic_done)
                // Kept in step with the icon, so the list given to the callback matches what is
                // checked on screen.
                selectedTags.add(id)
            } else if (ivIcon.visibility == View.VISIBLE) {
                ivIcon.visibility = View.GONE
                selectedTags.remove(id)
            }
        }
        ivIcon.setOnClickListener { flexChipItem.callOnClick() }
        for (t in selectedTags)
            if (t == id) {
                ivIcon.visibility = View.VISIBLE
                ivIcon.text = getText(R.string.ic_done)
            }
        flexChipItem.setOnLongClickListener {
            showGroupOptions(flexChipItem, id, 3)
            false
        }
        AppUtils.styleViews(flexChipItem as ViewGroup)
        lytTag.addFlexItem(flexChipItem)
    }

    /**
     * Creates the three sections in order (main, sub, tag) under the item list. Add buttons exist
     * only outside select mode; the chips themselves are loaded later in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_choose_category)
        selectedTags = ArrayList()
        selectMode = getIntent().getBooleanExtra("selectMode", false)

        setTitleText(getString(R.string.selected_category_tag))
        disableSwipeRefresh()
        val etName = findViewById<EditText>(R.id.etName)
        val root = findViewById<LinearLayout>(R.id.lytItems)
        etName.hint = getString(R.string.search_product_tag_category_dot)
        lytMain = MyFlexView(this)
        lytSub = MyFlexView(this)
        lytTag = MyFlexView(this)
        root.addView(lytMain)
        root.addView(lytSub)
        root.addView(lytTag)
        searching = false
        lytMain.setHintAndDescText(getString(R.string.no_cat_avilable))
        lytMain.setDesc(getString(R.string.select_main_category))
        lytSub.setDesc(getString(R.string.select_subcategory))
        lytTag.setDesc(getString(R.string.select_product_tag))
        if (!selectMode) {
            lytMain.addButton(getString(R.string.new_category), R.string.ic_add) { showAddGroupPopup(1) }
            subBtn = lytSub.addButton(getString(R.string.new_subcategory), R.string.ic_add) { showAddGroupPopup(2) }
            lytTag.addButton(getString(R.string.new_product_tag), R.string.ic_add) { showAddTagPopup() }
        }
        // The result intent carries only the two ids; tags reach the caller only through the
        // stored callback, which runs after finish has been called.
        findViewById<View>(R.id.btnSave)
            .setOnClickListener {
                val intent = Intent()
                intent.putExtra("primaryGroupID", primaryGroupId)
                intent.putExtra("secondaryGroupID", secondaryGroupId)
                setResult(RESULT_OK, intent)
                finish()
                if (hasSelectWork()) selectWork.invoke(primaryGroupId, secondaryGroupId, selectedTags)
            }
        etName.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                }

                // An empty box reloads the tags and whichever level is still open. Text filters
                // the cached arrays by case-sensitive substring, so "mi" matches "Semi" but not
                // "Milk". Only the first open level is filtered: the main list when none is
                // chosen, otherwise the sub list when no subcategory is chosen; tags are always
                // filtered.
                override fun afterTextChanged(s: Editable) {
                    searching = false
                    val searchTxt = etName.getText().toString()
                    if (searchTxt.isEmpty()) {
                        refreshTags()
                        if (primaryGroupId == 0L) {
                            refreshPrimary()
                        } else if (secondaryGroupId == 0L) {
                            refreshSecondary(0)
                        }
                    } else {
                        searching = true
                        lytTag.resetFlex()
                        for (item in arrayTags)
                            if (item.name.contains(searchTxt))
                                addTagItem(item.id, item.name)
                        if (primaryGroupId == 0L) {
                            lytMain.resetFlex()
                            for (item in arrayPrimary)
                                if (item.name.contains(searchTxt))
                                    addPrimaryItem(item.id, item.name)
                        } else if (secondaryGroupId == 0L) {
                            lytSub.resetFlex()
                            for (item in arraySecondary)
                                if (item.name.contains(searchTxt))
                                    // Passes the item's own parentId, which addSecondaryItem uses
                                    // if this chip is then tapped while searching.
                                    addSecondaryItem(item.id, item.parentId, item.name, false)
                        }
                    }
                }
            },
        )

        if (selectMode) setTitleResId(R.string.select_category_setitng) else setTitleResId(R.string.product_category)
        setTitleText(getString(R.string.category_tag))
        AppUtils.showKeyboard(this)
    }

    /**
     * Runs on every resume and rebuilds all sections from the launch extras each time.
     */
    override fun onResume() {
        super.onResume()
        primaryGroupId = getIntent().getLongExtra("selectedPrimaryGroup", 0)
        secondaryGroupId = getIntent().getLongExtra("selectedSecondaryGroup", 0)

        selectedTags.clear()
        val pTag = getIntent().getStringExtra("selectedTags")
        if (pTag != null) {
            // Each '#'-separated part is parsed and kept only if its value is above 0; for
            // example, "3#12" gives [3, 12].
            val parts = pTag.split("#")
            for (xx in parts) {
                val parseXX = Extensions.parseLongOrZero(xx)
                if (parseXX > 0)
                    selectedTags.add(Extensions.parseLongOrZero(xx))
            }
        }
        // For a preselected main category, only its chip is shown, with a cancel icon. The icon's
        // handler is wired here because addPrimaryItem attaches it only after a tap. Its
        // subcategories are then loaded with secondaryGroupId checked.
        if (primaryGroupId > 0) {
            lytMain.resetFlex()
            addPrimaryItem(primaryGroupId, ProductCategory.getCategoryName(primaryGroupId))
            lytMain.getChildAt(0).findViewById<View>(R.id.ivIcon).visibility = View.VISIBLE
            lytMain.getChildAt(0).findViewById<TextView>(R.id.ivIcon).text = getString(R.string.ic_cancel)
            lytMain.getChildAt(0).findViewById<View>(R.id.ivIcon).setOnClickListener {
                refreshPrimary()
                lytSub.resetFlex()
                lytSub.addFlexItem(ViewFactory.createHintTextView(this, getString(R.string.please_select_category_first)))
                primaryGroupId = 0
                secondaryGroupId = 0
            }
            refreshSecondary(secondaryGroupId)
        } else {
            refreshPrimary()
        }
        refreshTags()
        // The loading indicator is hidden once all three sections are built.
        findViewById<View>(R.id.progressLoading).visibility = View.GONE
    }

    /**
     * isFinishing is false when the activity is destroyed only to be recreated, so the callback is
     * kept for the new instance in that case.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Once the screen is gone for good, drop the callback so it no longer holds the caller.
        if (isFinishing) selectWork = { _, _, _ -> }
    }

    /**
     * After the empty-name and duplicate checks, writes a new row of type "3" straight into the
     * product_category table, then reloads the tag section. The new tag appears unchecked unless
     * its id is already in selectedTags.
     */
    fun showAddTagPopup() {
        val dialogView: View = layoutInflater.inflate(R.layout.popup_default, null)
        val dialog = PopUps.createDialog(this, dialogView)
        (dialogView.findViewById<View>(R.id.tvTitle) as TextView).text = getText(R.string.add)
        if (!isFinishing) dialog.show()
        val lytItems = dialogView.findViewById<LinearLayout>(R.id.lytItems)
        dialogView.findViewById<View>(R.id.lytYesNo).visibility = View.GONE
        dialogView.findViewById<View>(R.id.lytOk).visibility = View.GONE
        lytItems.gravity = Gravity.CENTER
        val etName = MyEditText(self, lytItems, hint = getString(R.string.new_product_tag_enter_name_alert))
        MyBtn(self, lytItems, text = getString(R.string.save)) {
            val name = etName.getString()
            if (name.isEmpty()) {
                etName.setHintDescRes(R.string.empty_value)
                return@MyBtn Unit
            }
            // Only tags (type 3) with no parent are checked for a clashing name.
            if (ProductCategory.isNameExists(name, 0, 3)) {
                AppUtils.showToastRes(this, R.string.this_category_already_exists_alert)
                return@MyBtn Unit
            }
            DB.insert(
                "product_category",
                arrayListOf(
                    KeyValue("name", name),
                    KeyValue("type", "3"),
                ),
                true,
            )
            refreshTags()
            dialog.dismiss()
        }
        AppUtils.styleViews(dialogView as ViewGroup)
    }
}
