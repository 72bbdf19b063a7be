/*
 * Builds the filter screen, with a checkbox per market product key and an options-market checkbox.
 * Each toggle is written straight into the session settings. Either section is hidden when the
 * controller reports it is not applicable. Leaving through Back always returns RESULT_OK to the
 * caller, so the caller cannot tell whether anything changed.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.view.LinearListView;

import java.util.List;

public class FilterProductActivity extends ThemeLanguageAwareActivity {

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		setContentView(R.layout.screen_filter_product);

		// The product list appears only in multiple-product mode; otherwise its whole section is
		// removed from layout.
		if (Controller.getInstance().isMultipleProducts()) {
			LinearListView lst = ((LinearListView) findViewById(android.R.id.list));
			// Shown instead of the list when the controller returns no filter keys.
			lst.setEmptyView(findViewById(android.R.id.empty));

			FilerProductAdapter adapter = new FilerProductAdapter(this,
					R.layout.section_filter_product_row, Controller
							.getInstance().getAvailibleMarketFiltersKeys());
			lst.setAdapter(adapter);
		} else {
			findViewById(R.id.productsFilterSection).setVisibility(View.GONE);
		}

		if (Controller.getInstance().isEnableSearchOptionsFilter()) {
			CheckBox chOptionsMarket = (CheckBox) findViewById(R.id.options_market_chbox);
			// The initial state comes from the session, and each change is saved immediately;
			// there is no separate save step.
			chOptionsMarket
					.setChecked(getSessionSettings().isOptionsMarketEnabled());
			chOptionsMarket
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							getSessionSettings().setOptionsMarketEnabled(
									isChecked);
						}
					});
		} else {
			findViewById(R.id.optionsFilterSection).setVisibility(View.GONE);
		}

		setTitle(R.string.filter_products);
	}

	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed finishes the activity, so the result reaches the caller
		// even if no box was touched.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	/**
	 * Binds each filter key to a row showing the controller's display name and a checkbox for that
	 * key's session flag.
	 */
	private class FilerProductAdapter extends ArrayAdapter<String> {
		final ThemeLanguageAwareActivity context;

		public FilerProductAdapter(ThemeLanguageAwareActivity context,
				int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);

			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Rows are inflated only when no recycled view is supplied; a reused row is fully
			// rebound below.
			if (convertView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				convertView = inflater.inflate(
						R.layout.section_filter_product_row, null);
			}

			final String key = getItem(position);

			((TextView) convertView.findViewById(R.id.filter_product_name))
					.setText(Controller.getInstance().getMarketFilterNameByKey(
							key));

			CheckBox chProduct = (CheckBox) convertView
					.findViewById(R.id.filter_product_chbox);
			chProduct.setChecked(context.getSessionSettings()
					.isProductFilterEnabled(key));
			// Attached after setChecked, and captures this row's key, so toggles update the key
			// currently shown in this row.
			chProduct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					context.getSessionSettings().setProductFilterEnabled(key,
							isChecked);

				}
			});

			return convertView;
		}

	}
}
