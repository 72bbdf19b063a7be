/*
 * Lists the client messages held by the controller, with mandatory ones first and then the rest by
 * ascending priority. Each row can take a typed response, and ticking its checkbox submits that
 * response through the controller while a non-cancelable progress dialog blocks the screen. A
 * successful result removes the row from the adapter and from the controller; a failed one
 * requests the messages again, and updateClientMessages rebuilds the list. While the controller
 * reports mandatory messages, enableCloseButton locks the drawer and up button, the options menu
 * is hidden, and back leads to the main screen. In stand-alone mode the messages are also fetched
 * on resume and after account switches.
 */
package com.garvatix.ifx.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ClientMessagesListener;
import com.garvatix.ifx.util.Common;

import java.util.Comparator;
import java.util.List;

public class ClientMessagesActivity extends ThemeLanguageAwareListActivity implements ClientMessagesListener {

	/**
	 * Compared case-insensitively against a message's imageUri in getMessageIcon to pick its icon.
	 */
	private static final String IC_MESSAGE = "icon_message";
	private static final String IC_ACCOUNT = "icon_account";
	private static final String IC_MAINTENANCE = "icon_maintenance";

    /**
     * Intent extra key; only its presence is checked, never its value.
     */
    public final static String STAND_ALONE_MODE = "stand_alone";

    // Message icons
	private Drawable icMandatory = null;
	private Drawable icMaintenance = null;
	private Drawable icMessage = null;
	private Drawable icAccount = null;

	/**
	 * Holds one MessageHandler per message; updateClientMessages clears and refills it.
	 */
	private MessagesAdapter mAdapter;
	/**
	 * Created once in buildLayout, shown when a response is submitted, and cancelled when the
	 * result arrives or the activity pauses.
	 */
	private CheckableProgressDialog progressDialog;

    private boolean standAlone = false;

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		// The attribute indices map to icons as 0 account, 1 maintenance, 2 mandatory and 3
		// message; the array is recycled once it has been read.
		TypedArray a = obtainStyledAttributes(	R.styleable.MessagesAttr);
		if (a != null) {
			icMandatory = a.getDrawable(2);
			icMaintenance = a.getDrawable(1);
			icMessage = a.getDrawable(3);
			icAccount = a.getDrawable(0);
			a.recycle();
		}

		setContentView(R.layout.screen_client_messages);
        LocalyticsUtils.tagPageViewedEvent("Messages");

		super.buildLayout(savedInstanceState);

        // Stand alone mode
        Intent intentThis = getIntent();
        if (intentThis.hasExtra(STAND_ALONE_MODE)){
            standAlone = true;
        }

        // No messages label
        TextView emptyLabel = (TextView) findViewById(R.id.emptyLabel);
        if (emptyLabel != null)
            emptyLabel.setText(R.string.no_messages_to_display);

		// Seeded with the controller's cached messages and sorted so mandatory ones appear at the
		// top.
		mAdapter = new MessagesAdapter(this, getController().getClientMessages());
        mAdapter.sort();

		setItemsCanFocus(true);
		setListAdapter(mAdapter);

		// The cached list is shown at once; onResume turns the indicator on only in stand-alone
		// mode.
		setLoadingIndicatorVisible(false);

		// The null check keeps a single dialog if the layout is built again.
		if (progressDialog == null) {
			progressDialog = new CheckableProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getText(R.string.your_request_is_being_processed));
			// Not cancelable, so only a submit result or onPause can dismiss it.
			progressDialog.setCancelable(false);
		}

		setTitle(R.string.messages);
		setActionSelected(R.id.menu_messages);
	}

	@Override
	protected void prepareOptionsMenu(Menu menu) {
		super.prepareOptionsMenu(menu);

		ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered here and cleared in onPause, so submit and fetch results reach this screen
		// only while it is in the foreground.
		getController().setClientMessageSubmitResultListener(this);

        // Re-evaluated on each resume because the set of mandatory messages may have changed while
        // the screen was away.
        enableCloseButton();

        // The fetched messages arrive through updateClientMessages, which hides the indicator
        // again.
        if (standAlone){
            setLoadingIndicatorVisible(true);
            // Request for messages
            getController().requestClientMessages();
        }
        else{
            setLoadingIndicatorVisible(false);
        }
	}

    @Override
    public void tradingAccountSwitched(String newAccountId) {
        super.tradingAccountSwitched(newAccountId);
        // A multi-account user reloads on a trading account switch; a single-account user reloads
        // on a client account switch instead.
        if (getController().isMultipleAccount() && standAlone) {
            // The account has changed and need to reload client messages
            setLoadingIndicatorVisible(true);
            getController().requestClientMessages();
        }
    }

    @Override
    public void clientAccountSwitched(String switchedAccountName) {
        super.clientAccountSwitched(switchedAccountName);
        if (!getController().isMultipleAccount() && standAlone) {
            // The account has changed and need to reload client messages
            setLoadingIndicatorVisible(true);
            getController().requestClientMessages();
        }
    }

	@Override
	protected void onPause() {

		getController().setClientMessageSubmitResultListener(null);

		// On a configuration change the dialog is left alone, so a pending submit stays blocked;
		// otherwise it is cancelled.
		if (!isOnConfigurationChange()) {
			progressDialog.cancel();
		}

		super.onPause();
	}

	/**
	 * Orders mandatory messages before others and breaks ties by ascending priority, e.g. a
	 * mandatory message with priority 5 precedes a normal one with priority 1, and normal
	 * priorities 3 and 1 sort as 1 then 3. Identical or null messages compare as equal.
	 */
	private class MessageComparator implements Comparator<MessageHandler> {
		@Override
		public int compare(MessageHandler l, MessageHandler r) {
			ClientMessageDTO leftMessage = l.getMessage();
			ClientMessageDTO rightMessage = r.getMessage();
			if (leftMessage == rightMessage || leftMessage == null || rightMessage == null) {
				return 0;
			}
			boolean isLeftMandatory = leftMessage.isIsMandatory();
			boolean isRightMandatory = rightMessage.isIsMandatory();
			if (isLeftMandatory && !isRightMandatory) {
				return -1;
			}
			if (!isLeftMandatory && isRightMandatory) {
				return 1;
			}
            return Integer.valueOf(leftMessage.getPriority()).compareTo(rightMessage.getPriority());
		}
	}

	/**
	 * Mandatory status wins over imageUri; an unknown or missing uri returns null, which leaves
	 * the row's ImageView empty.
	 */
	private Drawable getMessageIcon(ClientMessageDTO message) {
		if (message.isIsMandatory()) {
			return icMandatory;
		}
		if (IC_ACCOUNT.equalsIgnoreCase(message.getImageUri())) {
			return icAccount;
		}
		if (IC_MAINTENANCE.equalsIgnoreCase(message.getImageUri())) {
			return icMaintenance;
		}
		if (IC_MESSAGE.equalsIgnoreCase(message.getImageUri())) {
			return icMessage;
		}
		return null;
	}

	/**
	 * Replaces the whole list; a null array leaves it empty because addAll skips null. The lock
	 * state is then re-evaluated for the new set.
	 */
	@Override
	public void updateClientMessages(ClientMessageDTO[] clientMessages) {
        setLoadingIndicatorVisible(false);

        mAdapter.clear();
        mAdapter.addAll(clientMessages);
		mAdapter.sort();
        enableCloseButton();

	}

	/**
	 * Pairs a message with the text typed for it; the text is stored on the item rather than the
	 * view, so it survives row recycling.
	 */
	class MessageHandler {
		private final ClientMessageDTO Message;
		private String Submit;
		MessageHandler(ClientMessageDTO message) {
			Message = message;
		}

		public ClientMessageDTO getMessage() {
			return Message;
		}

		public void setSubmit(String submit) {
			Submit = submit;
		}

		public String getSubmit() {
			return Submit;
		}
	}

	private class MessagesAdapter extends ArrayAdapter<MessageHandler> {

		final MessageComparator comparator = new MessageComparator();

		/**
		 * Icon sizes in dp, converted to pixels with Common.dpToPx when a row is bound.
		 */
		private static final int ICON_SIZE_MANDATORY = 50;
		private static final int ICON_SIZE_NORMAL = 40;

		class ViewHolder {
			TextView messageHeader;
			TextView messageText;
			TextView messageWarning;
			ImageView messageIcon;
			EditText messageSubmit;
			CheckBox messageAction;
		}

		MessagesAdapter(Context context, List<ClientMessageDTO> clientMessages) {
			super(context, R.layout.section_client_message_cell);
			for (ClientMessageDTO m : clientMessages) {
				add(m);
			}
		}

		public void addAll(ClientMessageDTO[] clientMessages) {
			if (clientMessages != null) {
				for (ClientMessageDTO m : clientMessages) {
					add(m);
				}
			}
		}

		public void add(ClientMessageDTO clientMessage) {
			super.add(new MessageHandler(clientMessage));
		}

		/**
		 * Linear scan by id; returns null when no row has that id, e.g. one already removed.
		 */
		public MessageHandler getMessage(int messageId) {
			for (int i = 0; i < getCount(); i++) {
				MessageHandler messageHandler = getItem(i);
				if (messageHandler.getMessage().getId() == messageId) {
					return messageHandler;
				}
			}
			return null;
		}

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.section_client_message_cell, null);
                holder = new ViewHolder();
                holder.messageHeader = (TextView) convertView.findViewById(R.id.messageHeader);
                holder.messageText = (TextView) convertView.findViewById(R.id.messageText);
                // Makes links in the HTML message body clickable.
                holder.messageText.setLinksClickable(true);
                holder.messageText.setMovementMethod(new LinkMovementMethod());
                holder.messageWarning = (TextView) convertView.findViewById(R.id.messageWarning);
                holder.messageIcon = (ImageView) convertView.findViewById(R.id.messageIcon);
                holder.messageSubmit = (EditText) convertView.findViewById(R.id.messageSubmit);
                holder.messageAction = (CheckBox) convertView.findViewById(R.id.messageAction);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MessageHandler messageHandler = getItem(position);

            final ClientMessageDTO message = messageHandler.getMessage();
            String title = message.getHeadline();
            // A headline starting with "." marks a message that takes a text response
            if (!TextUtils.isEmpty(title) && title.startsWith(".")) {
                // Strips the marker so the "." is not displayed.
                title = title.substring(1);
                holder.messageSubmit.setVisibility(View.VISIBLE);
            } else {
                holder.messageSubmit.setVisibility(View.GONE);
            }
            holder.messageHeader.setText(title);
            // The {1} and {2} placeholders are replaced with the client user name and session id
            // before HTML parsing, so "Hi {1}" renders with the user's name.
            holder.messageText.setText(TextUtils.isEmpty(message.getMessage()) ? "" : Html.fromHtml(message.getMessage()
                    .replace("{1}", getController().getClientAccountUserName())
                    .replace("{2}", getController().getSessionId())));
            holder.messageWarning.setVisibility(View.GONE);
            holder.messageAction.setText(message.isIsMandatory() ? R.string.i_accept : R.string.do_not_show_this_message_again);
            // This runs before the new listener is attached; a listener from an earlier binding
            // acts only on a checked state, so resetting to unchecked submits nothing.
            holder.messageAction.setChecked(false);
            holder.messageIcon.setImageDrawable(getMessageIcon(message));

            int size = message.isIsMandatory() ? ICON_SIZE_MANDATORY : ICON_SIZE_NORMAL;
            holder.messageIcon.setLayoutParams(new LinearLayout.LayoutParams(Common.dpToPx(size, getContext()),
                    Common.dpToPx(size, getContext())));

            // The tag is set before setText, so any text watcher already on a recycled field,
            // which reads the tag, stores the text into this row's handler.
            holder.messageSubmit.setTag(messageHandler);
            holder.messageSubmit.setText(messageHandler.getSubmit());
            // Both listeners below read the current handler from this field's tag, not from
            // captured row data.
            final TextView link = holder.messageSubmit;
            holder.messageSubmit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    MessageHandler messageHandler = (MessageHandler) link.getTag();
                    if (messageHandler != null) {
                        messageHandler.setSubmit(link.getText().toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            holder.messageAction.setTag(messageHandler);
            holder.messageAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        MessageHandler messageHandler = (MessageHandler) link.getTag();
                        if (messageHandler != null) {
                            // Sends the message id together with the typed text, which is null if
                            // nothing was typed; the result returns through
                            // submitClientMessagesResponce.
                            Controller.getInstance().submitClientMessagesResponse(messageHandler.getMessage().getId(), messageHandler.getSubmit(),
                                    ClientMessagesActivity.this);
                            // Show blocking indicator
                            progressDialog.show();
                        }
                    }
                }
            });
            return convertView;
        }

		public void sort() {
			super.sort(comparator);
		}
	}

	@Override
	public void submitClientMessagesResponce(ClientMessageSubmitResponseDTO result) {
		progressDialog.cancel();
		if (result.getSuccess()) {
			MessageHandler message = mAdapter.getMessage(result.getClientCommunicationId());
			if (message != null) {
				mAdapter.remove(message);
				mAdapter.notifyDataSetChanged();
			}
			getController().removeClientMessage(result.getClientCommunicationId());
            enableCloseButton();
		} else {
            // Request the messages again
            setLoadingIndicatorVisible(true);
            getController().requestClientMessages();
		}
	}

	/**
	 * Dismisses a showing mCFODialog, then locks or unlocks navigation depending on whether
	 * mandatory messages remain. The closing supportInvalidateOptionsMenu call triggers
	 * onPrepareOptionsMenu, which hides the menu while they remain.
	 */
	private void enableCloseButton() {
        // Dismiss the dialog if it is showing
        if (mCFODialog != null && mCFODialog.getDialog() != null && mCFODialog.getDialog().isShowing()) {
            mCFODialog.getDialog().dismiss();
            mCFODialog = null;
        }

		if (getController().hasMandatoryMessages()) {
			// Set drawer lock
			((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			// Remove arrow icon
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
			// Set the drawer toggle to do nothing
			mDrawerToggle.setDrawerIndicatorEnabled(false);
			mDrawerToggle.onDrawerStateChanged(DrawerLayout.STATE_DRAGGING);
            applyCFOPanel(false);
		} else {
			// Unset drawer lock
			((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			// Add arrow icon
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			// Set the drawer toggle to switch by drag or tap
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			mDrawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
            applyCFOPanel(true);
		}
		// Refreshes the toggle's indicator after the enabled state has changed.
		mDrawerToggle.syncState();
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		// With mandatory messages, back leads to the main screen with false. Otherwise a
		// stand-alone screen goes to the main screen with true, and any other screen starts the
		// initial screen and finishes.
		if (getController().hasMandatoryMessages()) {
			// Start main screen
			ActivityHelper.onMainScreenBackPressed(this, false);
		} else {
            if (standAlone) {
                // Start main screen
                ActivityHelper.onMainScreenBackPressed(this, true);
            } else {
                // Start initial screen

                startActivity(ActivityHelper.getIntentForInitialScreen(this));
                finish();
            }
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (getController().hasMandatoryMessages()) {
			// Returning false keeps the options menu from being shown while mandatory messages
			// remain.
			return false;
		}
		boolean retVal = super.onPrepareOptionsMenu(menu);
		// The messages item is removed because this is already the messages screen.
		menu.removeItem(R.id.menu_messages);
		return retVal;
	}
}
