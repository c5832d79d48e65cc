/*
 * Lets the user type a city name, filters the city list from DataModel against it, and returns the
 * tapped city to the caller as an activity result. Each change in the action-bar search field goes
 * through afterTextChanged into startSearch. startSearch cancels the previous searchJob and
 * launches a new filtering coroutine. showSearchResults then removes the dessau_city entry unless
 * isSpecialEdition is true, and hands the list and the raw input to CitySearchAdapter. Tapping a
 * row reads the City from the row's tag and finishes with RESULT_OK.
 */
package com.taltato.hearthstone.clock.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltato.hearthstone.R
import com.taltato.hearthstone.clock.bean.City
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.DataModel
import com.taltato.hearthstone.common.ReflectUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class CitySearchActivity : AppCompatActivity() , TextWatcher {
    private var searchActionBar: ActionBar? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchEditText: EditText
    private lateinit var searchAdapter: CitySearchAdapter
    private lateinit var closeView: View
    /**
     * Holds the latest search coroutine so the next keystroke can cancel it before starting its
     * own; null until the first text change.
     */
    private var searchJob: Job? = null
    private var matchTextColor: Int = 0
    private lateinit var emptyView: View


    /**
     * setupActionBar must run before setupSearchView, which reads searchActionBar to install the
     * search field. searchAdapter and emptyView are first read in showSearchResults, so they must
     * be set before any text change reaches a search.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city_search)
        setupActionBar()
        setupSearchView()
        setupRecyclerView()
        emptyView = findViewById(R.id.empty_view)
    }

    /**
     * Focuses the field and asks for the soft keyboard each time the screen returns to the
     * foreground; onStop hides it again.
     */
    override fun onResume() {
        super.onResume()
        searchEditText.requestFocus()
        val imm = getSystemService(InputMethodManager::class.java)
        imm?.showSoftInput(searchEditText, 0)
    }

    override fun onStop() {
        super.onStop()
        val imm = getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(searchEditText.windowToken, 0);
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Shows the clear button only while the field holds text.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        closeView.visibility = if (TextUtils.isEmpty(s)) View.GONE else View.VISIBLE
    }

    override fun afterTextChanged(s: Editable?) {
        startSearch(s.toString())
    }

    /**
     * Cancels any running search and launches a new one in lifecycleScope, so only the newest
     * input delivers results and nothing is delivered after the activity is destroyed. The input
     * is upper-cased and passed through City.stripSpecialCharacters before prefix matching; if
     * that leaves an empty key, no city is scanned and an empty list is delivered.
     */
    private fun startSearch(inputKey: String) {
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            val searchKey = inputKey.uppercase()
            val key = City.stripSpecialCharacters(searchKey)
            val filterCities = mutableListOf<City>()
            if (!TextUtils.isEmpty(key)) {
                val cityList = DataModel.getDataModel().items
                for (city in cityList) {
                    // Stops the scan once this job is cancelled, for example by a newer call to
                    // startSearch.
                    ensureActive()
                    if (city.matchesPrefix(key)) {
                        filterCities.add(city)
                    }
                }
            }
            // The raw input, not the stripped key, is passed on; the adapter uses its length to
            // size the highlight, and showSearchResults uses it to choose whether to show the
            // empty view.
            val searchResult = Pair(inputKey, filterCities)
            deliverSearchResult(this@CitySearchActivity, searchResult)
        }
    }

    private fun deliverSearchResult(activity: CitySearchActivity, pair: Pair<String, MutableList<City>>) {
        activity.showSearchResults(pair)
    }

    private fun showSearchResults(searchResult: Pair<String, MutableList<City>>) {
        val key = searchResult.first
        var cities = searchResult.second
        // isSpecialEdition is computed once per process; when it is false, any dessau_city match
        // is removed into a new list before display.
        if (!isSpecialEdition) {
            // If it is basic version should hide dessau
            if (cities.any { isDessauCity(it) }) {
                cities = cities.filter { !isDessauCity(it) }.toMutableList()
            }
        }
        searchAdapter.updateCities(cities, key)
        // The empty view appears only when the input is not empty and nothing matched; an empty
        // field shows neither rows nor the empty view.
        emptyView.visibility = if (cities.isEmpty() && !TextUtils.isEmpty(key)) View.VISIBLE else View.GONE
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
            it.setHomeAsUpIndicator(null)
        }
        this.searchActionBar = actionBar
    }

    private fun setupRecyclerView() {
        searchAdapter = CitySearchAdapter(mutableListOf(), "")
        recyclerView = findViewById(R.id.city_list)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = searchAdapter
    }

    /**
     * Installs the inflated search field as the action bar's custom view and wires the close
     * button to clear the text. If supportActionBar is null, the field is still created but never
     * shown.
     */
    private fun setupSearchView() {
        val actionBar = searchActionBar
        actionBar?.setDisplayShowCustomEnabled(true)
        val inflatedView = LayoutInflater.from(this).inflate(R.layout.action_bar_search_edit, null, false)
        searchEditText = inflatedView.findViewById(R.id.search_edit)
        searchEditText.addTextChangedListener(this)
        searchEditText.requestFocus()
        closeView = inflatedView.findViewById(R.id.search_close)
        closeView.setOnClickListener { clearSearchText(this@CitySearchActivity, it) }
        matchTextColor = getColor(R.color.match_text_color)
        inflatedView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        actionBar?.setCustomView(inflatedView)
        // After setCustomView the field sits inside the action bar's Toolbar; the end inset is set
        // to 0 and the start inset is kept, so the field reaches the end edge.
        val parent = inflatedView.parent as Toolbar?
        parent?.setContentInsetsRelative(parent.contentInsetStart, 0)
    }

    /**
     * Setting empty text fires the TextWatcher, which hides the close button and runs an empty
     * search that clears the list.
     */
    private fun clearSearchText(activity: CitySearchActivity, view: View ) {
        activity.searchEditText.setText("")
    }

    private fun isDessauCity(city: City): Boolean {
        return city.id == "dessau_city"
    }

    private fun onItemClick(activity: CitySearchActivity, view: View) {
        activity.onCityClicked(view)
    }

    /**
     * The City comes from the tag set in onBindViewHolder. For dessau_city the colour picker is
     * started first; the city is returned and the activity finished in both cases.
     */
    private fun onCityClicked(view: View) {
        val city = view.tag as City
        if (isDessauCity(city)) {
            jumpColorThemePickerActivity()
        }
        val intent = Intent()
        intent.putExtra("city_picker", city)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun jumpColorThemePickerActivity() {
        // Any exception from starting the intent, such as no matching activity, is only logged, so
        // the city is still returned.
        runCatching {
            val intent = Intent()
            intent.action = "nothing.action.wallpaper.COLOR_PICKER"
            intent.putExtra("key_unlock_bauhaus_style", true)
            intent.setPackage("com.taltato.wallpaper")
            startActivity(intent)
        }.onFailure {
            AppLogger.errorTagged("CitySearchActivity", "jumpColorThemePickerActivity fail.")
        }
    }

    private class CityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.title)
        val subTitleView: TextView = itemView.findViewById(R.id.subTitle)
    }

    /**
     * An inner class, so rows can read matchTextColor and call onItemClick on the activity.
     */
    private inner class CitySearchAdapter(
        private val cityList: MutableList<City>,
        private var searchKey: String
    ) : RecyclerView.Adapter<CityViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CityViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.city_item, null, false)
            itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return CityViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: CityViewHolder, position: Int) {
            val city = cityList[position]
            val titleString = city.city
            val subTitleString = city.area
            val titleSpannable = SpannableStringBuilder(titleString)
            // Colours the first searchKey.length characters of the title: with the title "Berlin"
            // and the key "be", characters 0 to 2 are coloured. The length check keeps the span
            // end within the title, since setSpan rejects an end past the text length.
            if (searchKey.isNotEmpty() && titleString.length >= searchKey.length) {
                val color = ForegroundColorSpan(matchTextColor)
                titleSpannable.setSpan(color, 0, searchKey.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
            holder.titleView.text = titleSpannable
            holder.subTitleView.text = subTitleString
            holder.itemView.tag = city
            holder.itemView.setOnClickListener { onItemClick(this@CitySearchActivity, it) }
            holder.subTitleView.visibility = if (TextUtils.isEmpty(subTitleString)) View.GONE else View.VISIBLE
        }

        override fun getItemCount(): Int {
            return cityList.size
        }

        /**
         * Copies the cities into the adapter's own list, stores the key for highlighting, then
         * redraws every row.
         */
        fun updateCities (cities: MutableList<City>, keyWords: String) {
            this.cityList.clear()
            this.cityList.addAll(cities)
            this.searchKey = keyWords
            notifyDataSetChanged()
        }

    }

    companion object {
        // Reads the device shell colour through the hidden SystemProperties API
        private val isSpecialEdition: Boolean by lazy {
            // Any failure of the reflective lookup yields the empty string, and a non-String
            // result becomes null; in either case the comparison below is false.
            val color = runCatching {
                ReflectUtils.forName("android.os.SystemProperties")
                    .method("get", String::class.java)
                    .invoke(null, "ro.phone.shell.color") as? String
            }.getOrDefault("")
            "special edition" == color
        }
    }

}
