/*
 * Fragment that lets the user browse market tags level by level and then search markets under the
 * chosen tag. Taps on the tag list go through onTagSelected, which either shows a deeper list
 * through updateTagsList or starts a search with requestSearch. Results then come back through
 * updateMarketsList and replace the list. The selected primary tag, secondary tag and options
 * string are the shared state. They are saved in the instance bundle and in SessionSettings, so
 * onCreateView, onRestoreFragment and onResume can replay the last selection. goBack walks one
 * level up and rebuilds the tag list from the controller's cached tags.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiPrimaryMarketTagDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.TagsListListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.SessionSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class BrowseSearchFragment extends BaseSearchFragment implements TagsListListener {

	private static final String STATE_KEY_PRIMARY_TAG = "primaryTag";
	private static final String STATE_KEY_SECONDARY_TAG = "secondaryTag";
	private static final String STATE_KEY_OPTIONS = "options";
	public static final String OPTIONS_DAILY = "Daily";
	private static final String STATE_KEY_GO_BACK_TO_ROOT = "goBackToRoot";
	/**
	 * Compared with the primary tag's id in onTagSelected to decide whether to jump straight to
	 * the popular-markets search.
	 */
	private static final Integer POPULAR_MARKET_TAG_ID = 146;

	/**
	 * Fixed English locale, so search strings built from dates ("Mon", "Jan") match server names
	 * whatever the device language.
	 */
	private static final Locale searchLocale = new Locale("en", "gb");

	/**
	 * Special MarketTag that is used to store a search allowed string
	 */
	public static class OptionsMarketTagDTO extends ApiMarketTagDTO {
		protected String	search;

		public String getSearch() {
			return search;
		}

		public void setSearch(String value) {
			search = value;
		}
	}

	private static final Set<String>	optionsDailySet;
	private static final Set<String>	optionsSet;

	static {
		Resources res = Controller.getInstance().getApplication().getResources();
		optionsDailySet = new HashSet<String>();
		Collections.addAll(optionsDailySet, res.getStringArray(R.array.optionDailyMarkets));
		optionsSet = new HashSet<String>();
		Collections.addAll(optionsSet, res.getStringArray(R.array.optionMarkets));
	}

	private ListView             tagsList;
	private View                 tagSelector;
	private TextView             tvTagName;

	private ApiPrimaryMarketTagDTO primaryTag;
	private ApiMarketTagDTO        secondaryTag;
	private String               options;

	private ArrayAdapter<ApiMarketTagDTO>	adapter;

	private boolean              updateTagName       = false;
	private boolean              hideIndicator       = true;
	private boolean              doSearch            = false;
	private boolean              goBackToRoot        = false;

	/**
	 * Use the factory method to create new instances of this fragment
	 * 
	 * @return A new instance of fragment BrowseSearchFragment.
	 */
	public static BrowseSearchFragment createInstance(boolean addToWatchlistMode, boolean addPriceAlert) {
		Bundle args = new Bundle();
		if (addToWatchlistMode) {
			args.putBoolean("addToWatchlist", true);
		}
		if (addPriceAlert) {
			args.putBoolean("addPriceAlert", true);
		}

		BrowseSearchFragment fragment = new BrowseSearchFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public BrowseSearchFragment() {
		// Required empty public constructor
	}

	@Override
	protected View buildLayout(LayoutInflater inflater) {
		// Unregistered in onDestroy; the fragment gets tag lists through updateTagsList while it
		// is registered.
		getController().addTagsListListener(this);

		View root = inflater.inflate(R.layout.section_market_search, null);

		tagsList = (ListView) root.findViewById(R.id.tags_list);
		tagsList.setVisibility(View.VISIBLE);

		addToWatchlistMode = getArguments().containsKey("addToWatchlist");
		addPriceAlertMode = getArguments().containsKey("addPriceAlert");

		tagSelector = root.findViewById(R.id.tag_selector);
		tagSelector.setVisibility(View.VISIBLE);
		// Each check reads the field after the previous goBack, so a secondary-level selection
		// takes two steps back to the root, unless goBackToRoot already cleared both.
		tagSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (secondaryTag != null)
					goBack();
				if (primaryTag != null)
					goBack();
			}
		});

		tvTagName = (TextView) root.findViewById(R.id.tag_name);

		return root;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);

		SessionSettings sessionSetting = getSessionSettings();
		// Rebuilds the last browse position from the session, which requestSearch and goBack keep
		// up to date.
		setTags((ApiPrimaryMarketTagDTO) sessionSetting.getPrimaryTag(), sessionSetting.getSecondaryTag(),
				sessionSetting.getOptions());

		// A stored tag or options means a search was in progress; onResume replays it instead of
		// showing the root list.
		if (getTargetTag() != null || !TextUtils.isEmpty(options)) {
			doSearch = true;
		}

		if (!doSearch)
			ensureState();

		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getController().removeTagsListListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_KEY_PRIMARY_TAG, primaryTag);
		outState.putSerializable(STATE_KEY_SECONDARY_TAG, secondaryTag);
		outState.putSerializable(STATE_KEY_OPTIONS, options);
		outState.putBoolean(STATE_KEY_GO_BACK_TO_ROOT, goBackToRoot);
	}

	@Override
	public void onRestoreFragment(Bundle savedInstanceState) {
		// Setting doSearch makes the next onResume replay the restored selection.
		super.onRestoreFragment(savedInstanceState);
		if (savedInstanceState.containsKey(STATE_KEY_PRIMARY_TAG)) {
			primaryTag = (ApiPrimaryMarketTagDTO)savedInstanceState.getSerializable(STATE_KEY_PRIMARY_TAG);
		}
		if (savedInstanceState.containsKey(STATE_KEY_SECONDARY_TAG)) {
			secondaryTag = (ApiMarketTagDTO)savedInstanceState.getSerializable(STATE_KEY_SECONDARY_TAG);
		}
		if (savedInstanceState.containsKey(STATE_KEY_OPTIONS)) {
			options = savedInstanceState.getString(STATE_KEY_OPTIONS, "");
		}
		if (savedInstanceState.containsKey(STATE_KEY_GO_BACK_TO_ROOT)) {
			goBackToRoot = savedInstanceState.getBoolean(STATE_KEY_GO_BACK_TO_ROOT, false);
		}
		doSearch = true;
	}

	@Override
	public void updateMarketsList(ApiMarketDTO[] markets) {
		// While tags are being browsed, incoming market results are ignored so they do not replace
		// the tag list.
		if (tagsList.getVisibility() == View.VISIBLE) {
			return;
		}

		super.updateMarketsList(markets);
		if (updateTagName) {
			updateTagName = false;
		}

		if (markets == null || markets.length == 0) {
			showEmptySearchDialog();
		}

		updateSearchPlaceholder();
	}

	private void requestSearch() {
		if (this.getTargetTag() == null) {
			searchDialog = new TradeDialogBuilder(getMainActivity())
					.setLayout(R.layout.section_alert_dialog_ok);
			searchDialog.setDialogReason(1)
					.setTitle(R.string.search_error)
					.setMessage(R.string.please_choose_market_tag)
					.setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					})
					.show();
		}
		else {
			tagsList.setVisibility(View.GONE);
			int marketTagId;
			ApiMarketTagDTO targetTag = getTargetTag();
			if (targetTag != null) {
				marketTagId = targetTag.getMarketTagId();
			}
			else {
				marketTagId = Integer.MIN_VALUE;
			}

			// -2147483646 marks the entry that searches the whole primary tag, so the primary
			// tag's real id is sent instead.
			if (marketTagId == -2147483646) {
				marketTagId = primaryTag.getMarketTagId();
			}

			AppAnalyzer.start(getKey());

			updateTagName = true;
			hideIndicator = false;
			clear();
			setLoadingIndicatorVisible(true);
			String search;
			// For "Daily" the query is the current UTC weekday abbreviation, e.g. "Wed". Any other
			// options value is already a month abbreviation such as "Mar" from updateTagsList.
			if (!TextUtils.isEmpty(options)) {
				if (OPTIONS_DAILY.equalsIgnoreCase(options)) {
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					search = String.format(searchLocale, "%ta", cal);
				}
				else {
					search = options;
				}
				search = search.trim();
			}
			else {
				search = "";
			}
			getController().requestSearchTags(search, marketTagId, getMaxResults(), true, true, true, this);
			// Saved after the request so onCreateView can restore this selection later.
			getSessionSettings().setOptions(options);
			getSessionSettings().setPrimaryTag(primaryTag);
			getSessionSettings().setSecondaryTag(secondaryTag);
		}
	}

	private void ensureState() {
		// Tags are fetched once and cached in CommonController.tags; only an empty cache triggers
		// a request, and updateTagsList later hides the loader.
		if (CommonController.tags == null || CommonController.tags.length == 0) {
			clear();
			updateSearchPlaceholder();
			getController().requestTags(this);

			setLoadingIndicatorVisible(true);
		}
		else {
			updateTagsList(Controller.tags);
		}
	}

	public void checkLoadingState() {
		// Retries only if a tag request seems stuck: the loader is still showing and the cache is
		// still empty.
		if (isLoadingIndicatorVisible()
				&& (CommonController.tags == null || CommonController.tags.length == 0)) {
			ensureState();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// hideIndicator is cleared only by requestSearch and set again by onPause, so the loader
		// reappears only for a search started in this session of the view.
		setLoadingIndicatorVisible(!hideIndicator);

		if (doSearch) {
			// With options set, the search is repeated directly. Without options, the tag is
			// cleared and selected again, so onTagSelected decides as it would for a tap.
			if (this.secondaryTag != null) {
				if (!TextUtils.isEmpty(options)) {
					notifyActivityTitleChanged();
					requestSearch();
				}
				else {
					ApiMarketTagDTO targetTag = secondaryTag;
					secondaryTag = null;
					this.onTagSelected(targetTag);
				}
			}
			else if (this.primaryTag != null) {
				// primaryTag must be null for onTagSelected to treat the tag as a primary one and
				// show its children.
				ApiMarketTagDTO targetTag = primaryTag;
				primaryTag = null;
				this.onTagSelected(targetTag);
			}
			else {
				ensureState();
			}
			doSearch = false;
		}
		else {
			// Back from a pause with a finished search: the cached results are shown again.
			if (hideIndicator && getTargetTag() != null) {
				updateMarketsList(getMarkets());
			}
		}

		if (secondaryTag != null) {
			tvTagName.setText(secondaryTag.getName());
		}
		else if (primaryTag != null) {
			tvTagName.setText(primaryTag.getName());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hideIndicator = true;
	}

	private void setTags(ApiPrimaryMarketTagDTO primaryTag, ApiMarketTagDTO secondaryTag, String options) {
		this.primaryTag = primaryTag;
		this.secondaryTag = secondaryTag;
		this.options = options;
	}

	/**
	 * Return target tag. Returns {@link #secondaryTag} if it's set, otherwise
	 * {@link #primaryTag}
	 */
	private ApiMarketTagDTO getTargetTag() {
		if (secondaryTag != null) {
			return secondaryTag;
		}
		else {
			return primaryTag;
		}
	}

	/**
	 * Resets browsing to the root both here and in the session, and drops pending requests so late
	 * replies do not refill the list.
	 */
	@Override
	protected void clearSearch() {
		super.clearSearch();
		setTags(null, null, null);
		updateTagName = false;
		this.searchString = null;
		getListAdapter().clear();
		getController().clearRequestQueue();
		setLoadingIndicatorVisible(false);
		getSessionSettings().setPrimaryTag(null);
		getSessionSettings().setSecondaryTag(null);
		getSessionSettings().setOptions(null);
		updateSearchPlaceholder();
	}

	@Override
	protected AppAnalyzer.GroupKey getKey() {
		// Example: no search string, primary "Forex" and secondary "Major" give the KEY_SEARCH key
		// followed by " (pt:Forex, st:Major)".
		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(searchString)) {
			builder.append(" (");
			builder.append(searchString);
		}
		if (primaryTag != null) {
			if (builder.length() == 0) {
				builder.append(" (");
			}
			else {
				builder.append(", ");
			}
			builder.append("pt:");
			builder.append(primaryTag.getName());
		}
		if (secondaryTag != null) {
			if (builder.length() == 0) {
				builder.append(" (");
			}
			else {
				builder.append(", ");
			}
			builder.append("st:");
			builder.append(secondaryTag.getName());
		}
		if (builder.length() > 0) {
			builder.append(")");
		}
		builder.insert(0, AppAnalyzer.KEY_SEARCH.getKey());
		return new AppAnalyzer.GroupKey(builder.toString(), "Search");
	}

	@Override
	public void updateTagsList(ApiMarketTagDTO[] tags) {
		notifyActivityTitleChanged();
		setLoadingIndicatorVisible(true);
		// The first row is always a synthetic "all" entry. Its id says which level it belongs to:
		// Integer.MIN_VALUE at the root, -2147483647 under a secondary tag, -2147483646 under a
		// primary tag.
		List<ApiMarketTagDTO> tagsList;
		ApiPrimaryMarketTagDTO allMarketTag = new ApiPrimaryMarketTagDTO();
		String allMarketTagName;

		if (primaryTag == null) {
			allMarketTagName = getContext().getResources().getString(R.string.all_markets);
			allMarketTag.setMarketTagId(Integer.MIN_VALUE);
			if (tags != null)
				tagsList = Arrays.asList(tags);
			else
				tagsList = Arrays.asList(CommonController.tags);
		}
		else if (secondaryTag != null) {
			allMarketTagName = getContext().getResources().getString(R.string.no_sub_group_set,
					secondaryTag.getName());
			allMarketTag.setMarketTagId(-2147483647);
			tagsList = new ArrayList<ApiMarketTagDTO>();
			// Under a secondary tag the list offers option periods instead of child tags: an
			// optional "Daily" row, then one row per month.
			if (optionsDailySet.contains(secondaryTag.getName())) {
				OptionsMarketTagDTO optionsTag = new OptionsMarketTagDTO();
				optionsTag.setMarketTagId(-2147483647);
				optionsTag.setName(getContext().getString(R.string.daily));
				optionsTag.setSearch(OPTIONS_DAILY);
				tagsList.add(optionsTag);
			}
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Day 1 keeps every month valid when MONTH is set; a day such as 31 would roll
			// February into March.
			calendar.set(Calendar.HOUR_OF_DAY, 1);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.YEAR, 2000);
			Locale displayLocale = Controller.getInstance().getApplication().getApplicationLocale();
			for (int i = 0; i < 12; i++) {
				calendar.set(Calendar.MONTH, i);

				OptionsMarketTagDTO optionsTag = new OptionsMarketTagDTO();
				optionsTag.setMarketTagId(-2147483647);
				// The row shows the full month name in the app's language, while the query uses
				// the English abbreviation, e.g. "January" or "janvier" shown and "Jan" searched.
				optionsTag.setName(String.format(displayLocale, "%tB", calendar));
				optionsTag.setSearch(String.format(searchLocale, "%tb", calendar));

				tagsList.add(optionsTag);
			}
		}
		else {
			allMarketTagName = getContext().getResources().getString(R.string.no_sub_group_set,
					primaryTag.getName());
			allMarketTag.setMarketTagId(-2147483646);
			tagsList = Arrays.asList(primaryTag.getChildren());
		}
		// Arrays.asList gives a fixed-size list, so it is copied before the "all" entry is
		// inserted at index 0.
		tagsList = new ArrayList<ApiMarketTagDTO>(tagsList);
		allMarketTag.setName(allMarketTagName);
		tagsList.add(0, allMarketTag);
		adapter = new TagAdapter(getContext(), tagsList);
		this.tagsList.setAdapter(adapter);
		this.tagsList.setVisibility(View.VISIBLE);
		setLoadingIndicatorVisible(false);
	}

	@Override
	public void onError(Throwable exception, BaseRequest request) {
		onError(exception);

	}

	@Override
	public void handleException(ApiException exception, byte reason) {
		super.handleException(exception, reason);
		updateTagName = false;
	}

	private class TagAdapter extends ArrayAdapter<ApiMarketTagDTO> {
		public TagAdapter(Context context, List<ApiMarketTagDTO> tagsList) {
			super(context, R.layout.section_market_tag_row, tagsList);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				convertView = vi.inflate(R.layout.section_market_tag_row, null);
			}
			ApiMarketTagDTO tag = getItem(position);

			final TextView name = (TextView) convertView.findViewById(R.id.market_tag_row_title);
			name.setText(tag.getName());
			// the click listener is set on the row's container, cached as the row's tag
			View root;
			// The container is looked up once per row view and kept as its tag; the listener is
			// set again on each bind because the position changes.
			if (convertView.getTag() == null) {
				root = convertView.findViewById(R.id.container);
				convertView.setTag(root);
			}
			else {
				root = (View) convertView.getTag();
			}
			final View row = convertView;
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onListItemClick(tagsList, row, position, 0);
				}
			});
			return convertView;
		}
	}

	public void onListItemClick(AbsListView l, View v, int position, long id) {
		// Also updates the header and logs the tag name after onTagSelected has updated the state.
		ApiMarketTagDTO tag = adapter.getItem(position);
		onTagSelected(tag);
		tvTagName.setText(tag.getName());
		LocalyticsUtils.tagBrowseMarketsEvent(tag.getName());
	}

	/**
	 * options is cleared first, so only an option row can leave a period set for requestSearch.
	 */
	private void onTagSelected(ApiMarketTagDTO tag) {
		options = null;
		// if it's an option we should search
		if (tag.getMarketTagId() == -2147483647) {
			if (tag instanceof OptionsMarketTagDTO) {
				options = ((OptionsMarketTagDTO)tag).getSearch();
			}
		}
		else if (this.primaryTag == null) {
			// At the root every row is taken as a primary tag, including the "all markets" row. A
			// tag without children goes straight to a search.
			this.primaryTag = (ApiPrimaryMarketTagDTO)tag;
			if (this.primaryTag.getChildren() != null
					&& this.primaryTag.getChildren().length > 0) {
				// For the popular tag, the search target is chosen at once and goBackToRoot makes
				// one back step return to the root.
				if (primaryTag.getMarketTagId() == POPULAR_MARKET_TAG_ID && getPopularTagForSearching() != null) {
					this.secondaryTag = getPopularTagForSearching();
					goBackToRoot = true;
				} else {
					updateTagsList(Controller.tags);
					return;
				}
			}
		}
		else if (tag.getMarketTagId() == -2147483646) {
			this.secondaryTag = tag;
		}
		else if (tag.getMarketTagId() != Integer.MIN_VALUE) {
			this.secondaryTag = tag;
			// Tags named in optionsSet open the month list instead of searching.
			if (optionsSet.contains(tag.getName())) {
				updateTagsList(Controller.tags);
				return;
			}
		}
		notifyActivityTitleChanged();
		requestSearch();
		tvTagName.setText(tag.getName());
	}

	private ApiMarketTagDTO getPopularTagForSearching() {
		// Returns the primary tag itself when the controller's popular id equals it; otherwise the
		// matching child, or null when none matches.
		if (getController().getPopulatMarketsTag() == POPULAR_MARKET_TAG_ID) {
			return primaryTag;
		} else {
			return getPopularMarketTagFromChildren(primaryTag.getChildren());
		}
	}

	private ApiMarketTagDTO getPopularMarketTagFromChildren(ApiMarketTagDTO[] children) {
		ApiMarketTagDTO result = null;
		for (ApiMarketTagDTO child : children) {
			if (child.getMarketTagId() == getController().getPopulatMarketsTag()) {
				result = child;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean canGoBack() {
		// GONE means results are shown, so back returns to the tag list.
		if (this.tagsList.getVisibility() == View.GONE)
			return true;
		return this.primaryTag != null;
	}

	@Override
	public void goBack() {
		clear();
		getController().clearRequestQueue();
		// After the popular shortcut both levels were set by one tap, so both are cleared
		// together.
		if (goBackToRoot) {
			goBackToRoot = false;
			secondaryTag = null;
			primaryTag = null;
			tvTagName.setText("");
		} else if (secondaryTag != null) {
			secondaryTag = null;
			tvTagName.setText(primaryTag.getName());
		} else if (this.primaryTag != null) {
			this.primaryTag = null;
			tvTagName.setText("");
		}
		// Options are dropped on every back step, so a period choice is never kept.
		getSessionSettings().setOptions(null);
		getSessionSettings().setPrimaryTag(primaryTag);
		getSessionSettings().setSecondaryTag(secondaryTag);
		tagsList.setVisibility(View.VISIBLE);
		updateTagsList(Controller.tags);
	}

	@Override
	protected void updateSearchPlaceholder() {
		searchPlaceholder.setVisibility(View.GONE);
	}

	@Override
	public String getPageTitle() {
		ApiMarketTagDTO tag = getTargetTag();
		if (tag != null) {
			return tag.getName();
		}
		else {
			return super.getPageTitle();
		}
	}

	private void notifyActivityTitleChanged() {
		Activity activity = getMainActivity();
		if (activity != null) {
			if (activity instanceof MarketSearchActivity) {
				((MarketSearchActivity)activity).setTitle(getPageTitle(), this);
			}
			else {
				activity.setTitle(getPageTitle());
			}
		}
	}
}
