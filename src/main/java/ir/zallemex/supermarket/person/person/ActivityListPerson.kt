/*
 * Loads people from the local database, works out each one's balance, and shows them in a list
 * that can be searched, filtered by group, sorted, multi-selected and deleted. reloadList builds
 * PersonItem objects into persons inside the first block of a BackgroundTask2. Its second block
 * copies persons into filteredItems, which the adapter displays and updateStatusBar totals. Search
 * and the group selector only rebuild filteredItems from persons, and they check the loading flag
 * so they don't scan persons while a reload is refilling it. Selection lives on each PersonItem
 * and drives the delete bar, the number picker and the row checkmarks.
 */
package ir.zallemex.supermarket.person.person

import android.app.Dialog
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.BackBuySellTable
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.marketer.ActivityMarketerList
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.product.product.service.ServiceRepository
import tools.DB.Records
import tools.ImageLoader
import tools.PopUps
import tools.activity.ActivityNavigationParent
import tools.activity.buy.PremiumManager
import tools.activity.login.SessionManager
import tools.custom_views.MyImageView
import tools.custom_views.MyNumberPicker
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import tools.custom_views.ViewFactory
import tools.custom_views.addButton
import tools.custom_views.my_selector.MySelector
import tools.AppUtils
import tools.DataUtils
import tools.PriceFormatter
import tools.BackgroundTask2
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

class ActivityListPerson : ActivityNavigationParent() {
  
  lateinit var recyclerView: MyRecyclerView
  lateinit var searchBar: SearchBar
  lateinit var adapter: PersonAdapter
  lateinit var numberPicker: MyNumberPicker
  lateinit var person_type_selector: MySelector
  /**
   * When true, tapping a row toggles its selected flag instead of opening the person, and rows
   * show checkmarks instead of the info button.
   */
  var selectionMode = false
  /**
   * Every loaded person, in the order of the current sort key; filteredItems is the subset that is
   * shown.
   */
  var persons = ArrayList<PersonItem>()
    private set
  /**
   * The adapter reads positions from this list, so every change to it is followed by a notify call
   * on the adapter.
   */
  var filteredItems = ArrayList<PersonItem>()
    private set
  val items get() = filteredItems
  val sourceList get() = persons
  /**
   * True while reloadList is rebuilding persons; applySearch and the selector actions check it and
   * stop scanning persons.
   */
  private var loading = false
  fun isLoading() = loading
  fun setLoading(value: Boolean) { loading = value }
  fun reload() = reloadList()
  fun refresh() { updateStatusBar(); updateEmptyState() }
  /**
   * The text of the last search; onBindViewHolder also uses it to highlight matching names.
   */
  var searchText = ""
    private set
  var currency = ""
    private set
  /**
   * These short codes are stored in preferences in the same slot as full SQL strings. reloadList
   * compares the stored value with these codes to tell which kind it holds.
   */
  val sortByName = "1"
  val filterBuyers = "2"
  val filterSellers = "3"
  val filterPayers = "4"
  val filterReceivers = "5"
  val sortByBalanceDesc = "6"
  val sortByBalanceAsc = "7"
  
  /**
   * Called from onResume, swipe refresh and each sort choice. The sync callback may call
   * reloadList while a reload is still running; in that case the loading flag makes that call
   * return at once.
   */
  fun loadPersons() {
    PremiumManager.checkPremium(false, this) {
      updateEmptyState()
    }
    
    SupermarketApp.sync.startSync(this) { needsRefresh ->
      if (needsRefresh) {
        reloadList()
      }
    }
    
    reloadList()
  }
  
  /**
   * The right menu is rebuilt only when selection mode is on and the delete layout is still
   * hidden, so repeated calls don't stack delete icons. Every other call shows the fab and hides
   * the delete layout.
   */
  fun updateSelectionUi() {
    val fabButton = findViewById<RelativeLayout>(R.id.fab)
    val deleteButton = findViewById<LinearLayout>(R.id.deleteLayout)
    
    if (selectionMode && deleteButton.visibility == View.GONE) {
      
      fabButton.visibility = View.GONE
      deleteButton.visibility = View.VISIBLE
      
      val rightMenu = findViewById<LinearLayout>(R.id.rightMenu)
      rightMenu.removeAllViews()
      
      ViewFactory.createIconView(rootActivity, rightMenu, R.string.font_delete, getColorCompat(R.color.red)) {
        showDeletePopup()
      }
    } else {
      
      fabButton.visibility = View.VISIBLE
      deleteButton.visibility = View.GONE
    }
  }
  
  fun showDeletePopup() {
    // Counts over persons, not filteredItems, so selected people hidden by the current search or
    // group are counted too; confirmDelete deletes them too.
    val selectedCount = persons.count { it.selected }
    val title = AppUtils.highlight(getString(R.string.deleteFollowingPerson) + " " + selectedCount + " " + getString(R.string.person))
    val body = getString(R.string.lastCheckServerDelete)
    
    PopUps.showDefaultPopUp(this, title, body) {
      confirmDelete()
    }
  }
  
  fun reloadList() {
    // A marketer limited to viewing gets no data. updateEmptyState clears both lists and shows the
    // no-permission view.
    if (MarketerPermissions.getPermissionLevel(MarketerPermissions.getCurrentKey()) == MarketerPermissions.getViewLevel()) {
      updateEmptyState()
      swipeRefresh.isRefreshing = false
      return
    }
    
    // Guards against overlapping reloads from onResume, sync, swipe and the sort popup.
    if (isLoading()) return
    
    setLoading(true)
    findViewById<View>(R.id.addButton).visibility = View.VISIBLE
    
    // Leaves selection mode without touching the flags, since persons is cleared on the next line
    // anyway.
    setSelectionMode(false)
    // Only persons is cleared here. filteredItems keeps the old rows until the second block
    // replaces it, so the list keeps showing them during the load.
    persons.clear()
    
    BackgroundTask2(this, {
      BuySellRepo.clearAll()
      BackBuySellTable.clearPendingFlags()
      
      Person.recalculateMarked()
      val sortQuery = readSortKey()
      
      // Filter and balance sorts are done in memory, so they read the plain table
      val cursor: Cursor =
          if (sortQuery == sortByName || sortQuery == filterBuyers || sortQuery == filterSellers
              || sortQuery == filterPayers || sortQuery == filterReceivers
              || sortQuery == sortByBalanceDesc || sortQuery == sortByBalanceAsc
          ) {
            SupermarketApp.database.rawQuery("SELECT * FROM person WHERE remove = 0", null)
          } else {
            // Any other stored value is the SQL text itself: the oldest and newest queries from
            // showSortPopup, or the default from readSortKey.
            SupermarketApp.database.rawQuery(sortQuery, null)
          }
      
      // Fetched once before the loop, so each row only needs a membership check.
      val chequePersonIds = ChequeTable.getPartyIds()
      // Marketers at the partial level skip every row whose marketer column differs from their own
      // username.
      val isPartialMarketer = MarketerPermissions.getPermissionLevel(MarketerPermissions.getCurrentKey()) == MarketerPermissions.getPartialLevel()
      val currentMarketerUsername = SessionManager.getUserName()
      
      // Loaded on the first row that needs them and reused for every later row, so each list is
      // fetched at most once per reload.
      var buySellRecords: List<Records.BuySell>? = null
      var payReceiveRecords: List<Records.PayReceive>? = null
      
      while (cursor.moveToNext()) {
        if (isPartialMarketer && DataUtils.getString(cursor, ServiceRepository.getMarketerColumn()) != currentMarketerUsername) {
          continue
        }
        
        val item = PersonItem()
        item.personId = DataUtils.getLong(cursor, "person_id")
        item.name = DataUtils.getString(cursor, "name")
        item.address = DataUtils.getString(cursor, "address")
        item.phone = DataUtils.getString(cursor, "phone")
        // The three codes are joined with spaces so that one contains check in applySearch matches
        // any of them.
        item.codes = DataUtils.getString(cursor, "code_shenase_meli") + " " +
            DataUtils.getString(cursor, "code_eghtesadi") + " " +
            DataUtils.getString(cursor, "postal_code")
        item.lastChange = DataUtils.getLong(cursor, Person.getLastChangeColumn())
        
        // person_group holds ids separated by '#'. Parts that don't parse to a value above zero
        // are skipped, so "1#2" gives groups [1, 2].
        val groupString = DataUtils.getString(cursor, "person_group")
        for (groupId in groupString.split("#")) {
          if (DataUtils.parseLong(groupId) > 0L) {
            item.groups.add(DataUtils.parseLong(groupId))
          }
        }
        
        // buy, receive and back_from_sell are negated before the call, while pay, sell and
        // back_from_buy are passed as stored. People who appear among the cheque parties also pass
        // their cheque balance.
        if (chequePersonIds.contains(item.personId)) {
          item.balance = AppUtils.calculateBalance(
              -DataUtils.getDouble(cursor, "buy"),
              DataUtils.getDouble(cursor, "pay"),
              DataUtils.getDouble(cursor, "sell"),
              -DataUtils.getDouble(cursor, "receive"),
              -DataUtils.getDouble(cursor, "back_from_sell"),
              DataUtils.getDouble(cursor, "back_from_buy"),
              ChequeTable.getBalance(item.personId)
          )
        } else {
          item.balance = AppUtils.calculateBalance(
              -DataUtils.getDouble(cursor, "buy"),
              DataUtils.getDouble(cursor, "pay"),
              DataUtils.getDouble(cursor, "sell"),
              -DataUtils.getDouble(cursor, "receive"),
              -DataUtils.getDouble(cursor, "back_from_sell"),
              DataUtils.getDouble(cursor, "back_from_buy")
          )
        }
        
        // For the four date sorts, dateValue keeps the largest productId among the matching
        // records and description takes that record's text. With records of 5 then 9, dateValue
        // becomes 9; a tie keeps the first one because the test is strict. People with no match
        // keep 0 and "-".
        if (sortQuery.sortKeyIs(filterBuyers)) {
          if (buySellRecords == null) {
            buySellRecords = Person.getBuySells()
          }
          // filterBuyers matches records on sellerId, and filterSellers below matches on buyerId.
          for (record in buySellRecords.filter { it.sellerId == item.personId }) {
            if (record.productId > item.dateValue) {
              item.dateValue = record.productId
              item.description = getString(R.string.buy) + " : " + record.note
            }
          }
        } else if (sortQuery.sortKeyIs(filterSellers)) {
          if (buySellRecords == null) {
            buySellRecords = Person.getBuySells()
          }
          for (record in buySellRecords.filter { it.buyerId == item.personId }) {
            if (record.productId > item.dateValue) {
              item.dateValue = record.productId
              item.description = getString(R.string.sell) + " : " + record.note
            }
          }
        } else if (sortQuery.sortKeyIs(filterPayers)) {
          if (payReceiveRecords == null) {
            payReceiveRecords = Person.getPayReceives()
          }
          // The pay and receive sorts use the extraInfo field for the description instead of note.
          for (record in payReceiveRecords.filter { it.payerId == item.personId }) {
            if (record.productId > item.dateValue) {
              item.dateValue = record.productId
              item.description = getString(R.string.pay) + " : " + record.extraInfo
            }
          }
        } else if (sortQuery.sortKeyIs(filterReceivers)) {
          if (payReceiveRecords == null) {
            payReceiveRecords = Person.getPayReceives()
          }
          for (record in payReceiveRecords.filter { it.receiverId == item.personId }) {
            if (record.productId > item.dateValue) {
              item.dateValue = record.productId
              item.description = getString(R.string.receive) + " : " + record.extraInfo
            }
          }
        }
        
        persons.add(item)
      }
      
      cursor.close()
      
      // Date sorts put the largest dateValue first, so people with no matching record (0) come
      // last. SQL-ordered keys match none of these branches and keep the cursor's order.
      if (sortQuery.sortKeyIs(filterBuyers) || sortQuery.sortKeyIs(filterSellers)
          || sortQuery.sortKeyIs(filterPayers) || sortQuery.sortKeyIs(filterReceivers)
      ) {
        Collections.sort(persons) { o1, o2 ->
          java.lang.Long.compare(o2.dateValue, o1.dateValue)
        }
      } else if (sortQuery.sortKeyIs(sortByBalanceDesc)) {
        Collections.sort(persons) { o1, o2 ->
          java.lang.Double.compare(o2.balance, o1.balance)
        }
      } else if (sortQuery.sortKeyIs(sortByBalanceAsc)) {
        Collections.sort(persons) { o1, o2 ->
          java.lang.Double.compare(o1.balance, o2.balance)
        }
      } else if (sortQuery.sortKeyIs(sortByName)) {
        // Uses the case-insensitive name order through NameComparator.
        persons.sortWith(NameComparator(String.CASE_INSENSITIVE_ORDER))
      }
      
    }, {
      // The second block replaces the shown list with the fresh persons before the search and
      // group filters are applied again.
      filteredItems.clear()
      filteredItems.addAll(persons)
      adapter.notifyDataSetChanged()
      updateStatusBar()
      PopUps.showBackupPopUp(this)
      recyclerView.showEmptyView(R.drawable.ic_person, R.string.chooseFromList)
      swipeRefresh.isRefreshing = false
      // Replaces the chooseFromList view set just above with the no-result view when nothing was
      // loaded.
      if (persons.size == 0) {
        recyclerView.showEmptyView(R.drawable.ic_no_result, R.string.noItemToShow)
      }
      setLoading(false)
      // Runs after loading is set back to false; otherwise applySearch would stop at its first
      // person.
      if (searchBar.text.length > 0) {
        applySearch()
      }
      // Runs the selected group filter again over the new data; that filter calls applySearch
      // itself when there is search text.
      person_type_selector.runCurrentWork()
    })
  }
  
  private fun String.sortKeyIs(query: String): Boolean {
    return this == query
  }
  
  /**
   * The key is stored under this class's name, the same key setSortKey writes. With nothing
   * stored, the default query lists people newest first by Person.getSortColumn().
   */
  fun readSortKey(): String {
    val defaultOrder = "SELECT * FROM person WHERE remove = 0 order by " + Person.getSortColumn() + " desc ;"
    return "" + SupermarketApp.preferences.getString(ActivityListPerson::class.java.name, defaultOrder)
  }
  
  /**
   * Rebuilds filteredItems from persons, matching on the search text and on the group chosen in
   * the selector.
   */
  fun applySearch() {
    val selectedType = person_type_selector.currentSelectedItem
    searchText = searchBar.text
    
    // Empty text restores the full list and runs the group filter again. That is skipped for index
    // 2 ("all"), whose action would only copy persons once more.
    if (searchText.length == 0) {
      filteredItems.clear()
      filteredItems.addAll(persons)
      adapter.notifyDataSetChanged()
      updateStatusBar()
      if (selectedType != 2) {
        person_type_selector.runCurrentWork()
      }
      return
    }
    
    // Clears the list and tells the adapter first, so it never holds old positions while the list
    // is rebuilt.
    filteredItems.clear()
    adapter.notifyDataSetChanged()
    
    try {
      for (person in persons) {
        // Stops early if a reload starts while the search is running.
        if (isLoading()) break
        
        // A case-insensitive substring match on name, address, phone or the joined codes; for
        // example "ali" matches the name "Ali".
        if (person.name.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))
            || person.address.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))
            || person.phone.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))
            || person.codes.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))
        ) {
          when (selectedType) {
            // Index 0 is the customer item (group 1) and index 1 the provider item (group 2), as
            // added in onCreate.
            0 -> if (person.groups.contains(1L)) filteredItems.add(person)
            1 -> if (person.groups.contains(2L)) filteredItems.add(person)
            else -> filteredItems.add(person)
          }
        }
      }
    } catch (exception: Exception) {
    }
    
    adapter.notifyDataSetChanged()
    updateStatusBar()
  }
  
  fun showSortPopup() {
    val dialogView = layoutInflater.inflate(R.layout.popup_sort, null)
    val dialog: Dialog = PopUps.createDialog(this, dialogView)
    // The dialog is shown only while the activity is not finishing; the rows are still added to
    // its view.
    if (!isFinishing) dialog.show()
    
    val titleView = dialogView.findViewById<TextView>(R.id.title)
    titleView.text = getText(R.string.sorting)
    
    val rowsLayout = dialogView.findViewById<LinearLayout>(R.id.rows)
    
    // Balance, alphabetic and last-buy/sell/pay/receive options store a short code. Oldest and
    // newest store a full SQL string that reloadList runs directly.
    AppUtils.addSortOption(rootActivity, rowsLayout, getString(R.string.maxBalance), getString(R.string.byBalance)) { selectSort(sortByBalanceDesc, dialog) }
    AppUtils.addSortOption(rootActivity, rowsLayout, getString(R.string.minBalance), getString(R.string.byBalance)) { selectSort(sortByBalanceAsc, dialog) }
    AppUtils.addSortOption(rootActivity, rowsLayout, getString(R.string.alphabetic), getString(R.string.sorting)) { selectSort(sortByName, dialog) }
    AppUtils.addSortOption(rootActivity, rowsLayout, getString(R.string.oldest), getString(R.string.byDate)) {
      selectSort("SELECT * FROM person WHERE remove = 0 ORDER BY " + Person.getSortColumn() + " asc;", dialog)
    }
    AppUtils.addSortOption(rootActivity, rowsLayout, getString(R.string.newest), getString(R.string.byDate)) {
      selectSort("SELECT * FROM person WHERE remove = 0 ORDER BY " + Person.getSortColumn() + " desc;", dialog)
    }
    AppUtils.addSortOption(rootActivity, rowsLayout, getString(R.string.lastSell), getString(R.string.byDate)) { selectSort(filterSellers, dialog) }
    AppUtils.addSortOption(rootActivity, rowsLayout, getString(R.string.lastBuy), getString(R.string.byDate)) { selectSort(filterBuyers, dialog) }
    AppUtils.addSortOption(rootActivity, rowsLayout, getString(R.string.lastReceive), getString(R.string.byDate)) { selectSort(filterReceivers, dialog) }
    AppUtils.addSortOption(rootActivity, rowsLayout, getString(R.string.lastPay), getString(R.string.byDate)) { selectSort(filterPayers, dialog) }
    
    AppUtils.applyFontsToViews(dialogView as ViewGroup)
  }
  
  /**
   * The key is saved before loadPersons so that readSortKey picks up the new choice during the
   * reload.
   */
  private fun selectSort(sort: String, dialog: Dialog) {
    setSortKey(sort)
    loadPersons()
    dialog.dismiss()
  }
  
  /**
   * Sums the balances of filteredItems, so the total follows the current search and group.
   * Balances 100 and -40 give 60. The bar is hidden when the preference is off or no rows are
   * shown.
   */
  fun updateStatusBar() {
    val statusEnabled = SupermarketApp.preferences.getBoolean("showStatusBar", true)
    if (!statusEnabled) {
      findViewById<View>(R.id.lowStaus).visibility = View.GONE
      return
    }
    
    val statsView = findViewById<TextView>(R.id.stats)
    val countView = findViewById<TextView>(R.id.count)
    
    var total = 0.0
    for (item in filteredItems) {
      total += item.balance
    }
    
    val animation = AnimationUtils.loadAnimation(rootActivity, R.anim.scale_up)
    val count = filteredItems.size.toLong()
    
    if (count == 0L) {
      findViewById<View>(R.id.lowStaus).visibility = View.GONE
    } else {
      findViewById<View>(R.id.lowStaus).visibility = View.VISIBLE
    }
    
    // formatSigned is given the raw total, so a negative sum is formatted through the signed
    // formatter.
    statsView.setText(Html.fromHtml(getString(R.string.mainBalance) + " " + PriceFormatter.formatSigned(total) + " " + currency))
    countView.setText(Html.fromHtml(getString(R.string.peopleNumber) + " " + AppUtils.emphasize("" + count) + " " + getString(R.string.person)))
    statsView.startAnimation(animation)
    countView.startAnimation(animation)
  }
  
  /**
   * Counts selected people across persons. When the count reaches zero it leaves selection mode
   * and redraws every row so the checkmarks disappear.
   */
  fun updateActionBar() {
    val selectedCount = persons.count { it.selected }
    numberPicker.setNumber(selectedCount)
    
    if (selectedCount == 0) {
      selectionMode = false
      updateSelectionUi()
      adapter.notifyItemRangeChanged(0, filteredItems.size)
    }
    
    // The cancel button's listener is set again on each call; it leaves selection mode and clears
    // every flag.
    findViewById<View>(R.id.cancelSelection).setOnClickListener { setSelectionMode() }
  }
  
  // Leaves selection mode; optionally unmarks every item
  @JvmName("leaveSelectionMode")
  fun setSelectionMode(clearSelected: Boolean = true) {
    // JvmName is needed because the JVM setter that the selectionMode property generates has the
    // same signature as this function.
    selectionMode = false
    numberPicker.setNumber(0)
    
    if (clearSelected) {
      for (person in persons) {
        person.selected = false
      }
    }
    
    updateSelectionUi()
    // Rebinding every shown row hides the checkmarks and brings back the info buttons.
    adapter.notifyItemRangeChanged(0, filteredItems.size)
  }
  
  /**
   * Deletes each person selected in persons. The index in filteredItems is read before any
   * removal, because notifyItemRemoved needs the old position. People not shown (index -1) are
   * removed only from persons.
   */
  private fun confirmDelete() {
    val selectedPersons = persons.filter { it.selected }
    for (person in selectedPersons) {
      Person.removePerson(person.personId, true)
      val index = filteredItems.indexOf(person)
      persons.remove(person)
      if (index >= 0) {
        filteredItems.removeAt(index)
        adapter.notifyItemRemoved(index)
      }
      updateStatusBar()
    }
    // Leaves selection mode and clears any flags that are left.
    setSelectionMode()
  }
  
  fun updateEmptyState() {
    // Only the view-only marketer level is handled; for any other level nothing changes.
    if (MarketerPermissions.getPermissionLevel(MarketerPermissions.getCurrentKey()) == MarketerPermissions.getViewLevel()) {
      persons.clear()
      filteredItems.clear()
      recyclerView.showEmptyView(R.drawable.ic_no_permission, R.string.youAreNotAuthrizedToSee)
      adapter.notifyDataSetChanged()
      updateStatusBar()
    }
  }
  
  /**
   * Back first clears the search, then leaves selection mode, and only after that closes the
   * screen.
   */
  override fun onBackPressed() {
    if (searchBar.editText.text.length > 0) {
      searchBar.editText.setText("")
      return
    }
    
    if (selectionMode) {
      setSelectionMode()
      return
    }
    
    super.onBackPressed()
  }
  
  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    
    recyclerView = findViewById<MyRecyclerView>(R.id.recyclerView)
    searchBar = findViewById<SearchBar>(R.id.searchBar)
    numberPicker = findViewById<MyNumberPicker>(R.id.numberPicker)
    recyclerView.showEmptyView(R.drawable.ic_person, 0)
    person_type_selector = findViewById<MySelector>(R.id.selector)
    
    person_type_selector.setDescText(getString(R.string.personGroup) + "  :  ")
    currency = SupermarketApp.currency
    
    // Items get indexes 0, 1 and 2 in the order they are added; applySearch's when branch depends
    // on this order.
    person_type_selector.addItem(getString(R.string.customer)) {
      // Ignored during a reload; the reload's second block runs the current item again through
      // runCurrentWork.
      if (isLoading()) return@addItem
      filteredItems.clear()
      for (person in persons) {
        if (isLoading()) break
        if (person.groups.contains(1L)) filteredItems.add(person)
      }
      adapter.notifyDataSetChanged()
      // applySearch then rebuilds the list from persons, using both the search text and this
      // group.
      if (searchBar.text.length > 0) applySearch()
      updateStatusBar()
    }
    
    person_type_selector.addItem(getString(R.string.provider)) {
      if (isLoading()) return@addItem
      filteredItems.clear()
      for (person in persons) {
        if (isLoading()) break
        if (person.groups.contains(2L)) filteredItems.add(person)
      }
      adapter.notifyDataSetChanged()
      if (searchBar.text.length > 0) applySearch()
      updateStatusBar()
    }
    
    person_type_selector.addItem(getString(R.string.all)) {
      if (isLoading()) return@addItem
      // The loading flag is held around the copy, so a search started meanwhile stops scanning.
      setLoading(true)
      filteredItems.clear()
      filteredItems.addAll(persons)
      setLoading(false)
      adapter.notifyDataSetChanged()
      if (searchBar.text.length > 0) applySearch()
      updateStatusBar()
    }
    
    person_type_selector.selectLastWithoutAction()
    searchBar.setHint(getString(R.string.search))
    recyclerView.setHasFixedSize(true)
    recyclerView.layoutManager = LinearLayoutManager(this)
    adapter = PersonAdapter()
    recyclerView.adapter = adapter
    
    searchBar.editText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
      
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
      
      // Every edit runs the full search over persons again.
      override fun afterTextChanged(s: Editable) {
        applySearch()
      }
    })
    
    searchBar.addButton(R.string.font_sort) { showSortPopup() }
    
    if (PremiumManager.isPremiumServer()) {
      searchBar.addButton(R.string.font_select) {
        startActivity(Intent(rootActivity, ActivityMarketerList::class.java))
      }
    }
    
    // Users with neither local nor server premium are stopped once Person.getNames() has 5 or more
    // entries. With 4 names, the fifth can still be added.
    findViewById<View>(R.id.addButton).setOnClickListener {
      if (!PremiumManager.isPremiumLocal()
          && !PremiumManager.isPremiumServer()
          && Person.getNames().size >= 5
      ) {
        PopUps.showProPopUp(this)
      } else {
        startActivity(Intent(this, ActivityAddOrEditPerson::class.java))
      }
    }
    
    swipeRefresh.setOnRefreshListener { loadPersons() }
    updateEmptyState()
    
    if (PremiumManager.isPremiumServer()) {
      PopUps.checkVpnAndWarn(this)
    }
  }
  
  /**
   * Reloading on every resume brings in changes made in the add, edit and view screens.
   */
  override fun onResume() {
    super.onResume()
    loadPersons()
  }
  
  /**
   * Writes under the same key that readSortKey reads; both short codes and SQL strings go here.
   */
  fun setSortKey(query: String) {
    SupermarketApp.preferences.edit().putString(ActivityListPerson::class.java.name, query).apply()
  }
  
  /**
   * Binds rows from filteredItems; the selection state is read from each PersonItem, so it
   * survives rebinding.
   */
  inner class PersonAdapter : RecyclerView.Adapter<PersonAdapter.PersonViewHolder>() {
    
    override fun getItemCount(): Int {
      return filteredItems.size
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonViewHolder {
      val view = LayoutInflater.from(rootActivity).inflate(R.layout.row_person, parent, false)
      return PersonViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: PersonViewHolder, position: Int) {
      val person = filteredItems[position]
      
      holder.imageLoader.displayImage(
          rootActivity,
          "person_" + person.personId,
          holder.imageView.getImageView(),
          person.lastChange,
          personName = person.name
      )
      
      if (searchText.length == 0) {
        holder.nameView.text = person.name
      } else if (person.name.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))) {
        holder.nameView.text = Html.fromHtml(
            person.name.replace(
                searchText,
                AppUtils.highlight(searchText)
            )
        )
      } else {
        holder.nameView.text = person.name
      }
      
      // Only descriptions longer than one character are added on a new line, so the default "-"
      // never shows.
      val description = if (person.description.length > 1) "<br>" + person.description else ""
      
      // A balance of zero gets the profit label, like positive balances.
      if (person.balance < 0.0) {
        holder.balanceView.text = Html.fromHtml(
            getString(R.string.debtsAm) + ": " + PriceFormatter.formatUnsigned(person.balance) + " " + currency + description
        )
      } else {
        holder.balanceView.text = Html.fromHtml(
            getString(R.string.profitAm) + ": " + PriceFormatter.formatUnsigned(person.balance) + " " + currency + description
        )
      }
      
      holder.infoView.setOnClickListener {
        // The position is looked up when the click happens, not when the row is bound, so it stays
        // valid after removals.
        ActivityViewPerson.showBottomSheet(this@ActivityListPerson, person.personId, filteredItems.indexOf(person), person.lastChange)
      }
      holder.container.setOnClickListener { onItemSelect(this@ActivityListPerson, person, holder) }
      
      // Rows are rebound after each change of selection mode, and this block switches between the
      // info button and the checkmark.
      if (selectionMode) {
        holder.infoView.visibility = View.GONE
        holder.checkView.visibility = if (person.selected) View.VISIBLE else View.GONE
      } else {
        holder.infoView.visibility = View.VISIBLE
        holder.checkView.visibility = View.GONE
      }
      
      holder.container.setOnLongClickListener { onItemLongClick(this@ActivityListPerson, person) }
    }
    
    /**
     * In selection mode a tap flips the flag; updateActionBar may leave selection mode if the
     * count drops to zero. Outside selection mode a tap opens ActivityViewPerson with the
     * person_id extra.
     */
    private fun onItemSelect(parent: ActivityListPerson, item: PersonItem, holder: PersonViewHolder) {
      if (parent.selectionMode) {
        item.selected = !item.selected
        parent.updateActionBar()
        
        if (item.selected) {
          holder.checkView.visibility = View.VISIBLE
          val zoomIn = AnimationUtils.loadAnimation(parent.rootActivity, R.anim.scale_zoom_in)
          holder.checkView.startAnimation(zoomIn)
        } else {
          val zoomOut = AnimationUtils.loadAnimation(parent.rootActivity, R.anim.scale_zoom_out)
          holder.checkView.startAnimation(zoomOut)
          holder.checkView.visibility = View.GONE
        }
      } else {
        parent.startActivity(
            Intent(parent.rootActivity, ActivityViewPerson::class.java)
                .putExtra("person_id", item.personId)
        )
      }
    }
    
    /**
     * Returns true so the long press is used up. When not already in selection mode, it turns the
     * mode on with this item selected and redraws every row.
     */
    private fun onItemLongClick(parent: ActivityListPerson, item: PersonItem): Boolean {
      if (parent.selectionMode) return true
      
      parent.selectionMode = !parent.selectionMode
      item.selected = true
      parent.adapter.notifyItemRangeChanged(0, parent.filteredItems.size)
      parent.updateActionBar()
      parent.updateSelectionUi()
      return true
    }
    
    inner class PersonViewHolder(row: View) : RecyclerView.ViewHolder(row) {
      
      val container: ViewGroup = row.findViewById<ViewGroup>(R.id.container)
      val infoLayout: LinearLayout = row.findViewById<LinearLayout>(R.id.buttons)
      val nameView: TextView = row.findViewById<TextView>(R.id.name)
      val balanceView: TextView = row.findViewById<TextView>(R.id.amount)
      val imageView: MyImageView = row.findViewById<MyImageView>(R.id.imageview)
      val infoView: TextView = row.findViewById<TextView>(R.id.info)
      val checkView: TextView = row.findViewById<TextView>(R.id.check)
      val selectView: View
      val imageLoader: ImageLoader
      
      /**
       * infoLayout starts hidden, and taps on selectView show or hide it; selectView itself starts
       * hidden.
       */
      init {
        checkView.text = getString(R.string.font_check)
        selectView = row.findViewById<View>(R.id.select)
        selectView.setOnClickListener {
          if (infoLayout.visibility == View.GONE) {
            infoLayout.visibility = View.VISIBLE
          } else {
            infoLayout.visibility = View.GONE
          }
        }
        imageLoader = ImageLoader()
        infoLayout.visibility = View.GONE
        selectView.visibility = View.GONE
        imageView.setLabel(R.string.font_person)
        imageView.setCornerRadios(AppUtils.getDimensionPx(R.dimen.image_button_corner))
        checkView.text = getString(R.string.font_check)
        AppUtils.applyFontsToViews(container)
      }
    }
  }
  
  /**
   * dateValue and description are filled only by the four date sorts; otherwise they stay at 0 and
   * "-".
   */
  class PersonItem {
    var personId: Long = 0
    var lastChange: Long = 0
    var selected: Boolean = false
    var dateValue: Long = 0
    var balance: Double = 0.0
    var name: String = ""
    var address: String = ""
    var phone: String = ""
    val groups = ArrayList<Long>()
    var codes: String = ""
    var description: String = "-"
  }
}
