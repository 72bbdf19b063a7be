/*
 * Collects a six-character two-factor code and hands it back to the caller as an activity result.
 * buildLayout takes a token and an optional array of delivery methods from the launch intent or
 * from saved state. It then wires a submit button that stays disabled until the code field holds
 * exactly six characters. When methods exist it fills a spinner with them, sorted by contact
 * category and followed by a trailing hint row. Choosing a real method asks the controller to send
 * a code, and the outcome arrives through the listener callbacks, which are registered only
 * between onResume and onPause.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeResponseDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.listener.TwoFAVerificationCodeSendListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TwoFAAuthActivity extends ThemeLanguageAwareActivity  implements
        TwoFAVerificationCodeSendListener
{
    public static final String EXTRA_2FA_TOKEN =              "_2FAToken";
    public static final String EXTRA_2FA_METHODS =            "_2FAMethods";
    public static final String EXTRA_2FA_VERIFICATION_CODE =  "_2FAVerifyCode";

    /**
     * Sentinel contact category id given to the "select one" row that ListAdapter appends;
     * onItemSelected compares against it so that row never triggers a send.
     */
    protected static final int HINT_ITEM_ID = Integer.MAX_VALUE;

    private String _2FAToken;
    private Additional2FAMethodsDTO[]  _2FAMethods;
    private EditText codeEdit;
    private Button submit;

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        if ( item.getItemId() == android.R.id.home )
        {
            onBackPressed();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected( item );
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered here and cleared in onPause, so send results reach this screen only while it
        // is in the foreground.
        getController().set2FAVerificationCodeListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        getController().set2FAVerificationCodeListener(null);
    }

    @Override
    protected boolean showIntroDialog()
    {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back and the up button (routed here by onOptionsItemSelected) both end the screen as
        // cancelled, so the caller gets no code extra.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void buildLayout( Bundle savedInstanceState )
    {
        setContentView( R.layout.screen_twofa_input_code );
        // After recreation the saved bundle is used, otherwise the launching intent's extras; both
        // use the EXTRA_2FA_TOKEN and EXTRA_2FA_METHODS keys, so restore reads either the same
        // way.
        Bundle extras = savedInstanceState == null ?
            getIntent().getExtras() :
            savedInstanceState;
        restore(extras);

        submit = (Button) findViewById( R.id.SendButton );
        // Starts disabled because the text watcher only enables it once the field length is
        // exactly six.
        submit.setEnabled( false );
        submit.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Intent data = new Intent();
                // The entered text is returned unchanged under EXTRA_2FA_VERIFICATION_CODE with
                // RESULT_OK.
                data.putExtra( EXTRA_2FA_VERIFICATION_CODE, codeEdit.getText().toString() );
                setResult( RESULT_OK, data  );
                finish();
            }
        } );

        codeEdit = (EditText) findViewById( R.id.twoFACodeEdit );
        codeEdit.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s, int start,
                                       int before, int count )
            {
                // Length counts any characters, not only digits: "12345" leaves it disabled,
                // "123456" enables it, "1234567" disables it again.
                submit.setEnabled( codeEdit.getText().length() == 6 );
            }

            @Override
            public void beforeTextChanged( CharSequence s,
                                           int start, int count, int after ) {}

            @Override
            public void afterTextChanged( Editable s ) {}
        } );

        // Without methods the whole target area is hidden and the screen only takes the code.
        if (_2FAMethods == null)
        {
            findViewById( R.id.TargetContainer ).setVisibility( View.GONE );
        }
        else
        {
            Spinner targetSelector = (Spinner) findViewById(R.id.TargetSelectorControl);
            // Arrays.asList is backed by the array, so the sort reorders _2FAMethods itself, and
            // that sorted order is what onSaveInstanceState stores.
            List<Additional2FAMethodsDTO> methods = Arrays.asList( _2FAMethods );
            Collections.sort( methods, new Comparator<Additional2FAMethodsDTO>()
            {
                @Override
                public int compare( Additional2FAMethodsDTO o1, Additional2FAMethodsDTO o2 )
                {
                    // The sign of the difference maps to -1, 0 or 1; for ids 3 and 1 the
                    // difference 2 gives 1, so category 1 sorts first.
                    return (int) Math.signum( o1.getContactCategoryId() - o2.getContactCategoryId() );
                }
            } );
            ListAdapter adapter = new ListAdapter( this, methods );
            targetSelector.setAdapter( adapter );

            // getCount hides the hint row, so it returns the number of real methods n, and
            // position n is the hint. With three methods, selection 3 shows "select one" while the
            // dropdown lists only the three real entries.
            targetSelector.setSelection( adapter.getCount() );
            targetSelector.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected( AdapterView<?> parent,
                                            View view, int position, long id )
                {
                    Additional2FAMethodsDTO target = (Additional2FAMethodsDTO) parent.getAdapter().getItem( position );
                    // The hint row carries HINT_ITEM_ID, so selecting it sends nothing; any other
                    // row requests a code to that method's contact.
                    if ( HINT_ITEM_ID != target.getContactCategoryId() )
                    {
                        submitCode( target );
                    }
                }

                @Override
                public void onNothingSelected( AdapterView<?> view ) { }
            } );
        }

        if ( getSupportActionBar() != null )
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        }

        setTitle( R.string.two_factor_authentication );
    }

    protected void submitCode( Additional2FAMethodsDTO target )
    {
        ( (TextView) findViewById( R.id.TargetMessage ) ).setText( "" );
        // The status line is cleared first, so only the result of this request shows; success or
        // failure then sets it in the callbacks below.
        getController().send2FAVerificationCode( _2FAToken, target.getContactId() );
    }

    @Override
    protected void showMarketSearchOverlay()
    {
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        //Disable default option menu items
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return true;
    }

    @Override
    protected boolean shouldClearQueueInOnPause()
    {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same keys as the intent extras, so restore handles both sources alike.
        outState.putString(EXTRA_2FA_TOKEN, _2FAToken);
        outState.putSerializable(EXTRA_2FA_METHODS, _2FAMethods);
    }

    private void restore(Bundle inState) {
        if (inState != null) {
            _2FAToken = inState.getString(EXTRA_2FA_TOKEN);
            // The cast expects the stored value to be an Additional2FAMethodsDTO array, as put
            // there by the caller or by onSaveInstanceState.
            _2FAMethods = (Additional2FAMethodsDTO[])inState.get(EXTRA_2FA_METHODS);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // buildLayout already restored from the saved bundle; this reads the same keys again, so
        // the fields end up with the same values.
        restore(savedInstanceState);
    }

    @Override
    public void on2FAVerificationCodeSendSuccessful(Api2FACodeResponseDTO response) {
        ( (TextView) findViewById( R.id.TargetMessage ) ).setText( getString( R.string.auth_code_send_successful ) );
    }

    @Override
    public void on2FAVerificationCodeSendFailed(int errorType) {
        ( (TextView) findViewById( R.id.TargetMessage ) ).setText( getString( R.string.auth_code_send_failed ) );
    }

    /**
     * Spinner adapter holding the real methods followed by one hint item, whose getCount leaves
     * that hint out.
     */
    public class ListAdapter extends ArrayAdapter< Additional2FAMethodsDTO >
    {
        public ListAdapter( Context context, List<Additional2FAMethodsDTO> targets )
        {
            super( context, R.layout.section_spinner_text_view );
            setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            for ( Additional2FAMethodsDTO target: targets )
            {
                add( target );
            }
            Additional2FAMethodsDTO hintTarget = new Additional2FAMethodsDTO();
            hintTarget.setValue( context.getString( R.string.select_one ) );
            hintTarget.setContactCategoryId( HINT_ITEM_ID );
            // Added after the loop, so the hint's position equals the number of real methods,
            // which buildLayout relies on for the initial selection.
            add( hintTarget );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            return createView( position, convertView, R.layout.section_spinner_text_view );
        }

        @Override
        public View getDropDownView( int position, View convertView, ViewGroup parent )
        {
            return createView( position, convertView, android.R.layout.simple_spinner_dropdown_item );
        }

        View createView( int position, View convertView, int viewResId )
        {
            if ( null == convertView )
            {
                convertView = ( (LayoutInflater) getContext().
                        getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).
                        inflate( viewResId, null );
            }

            TextView text = (TextView) convertView.findViewById( android.R.id.text1 );
            Additional2FAMethodsDTO target = getItem( position );
            // A null item is shown as empty text; otherwise the item's value is shown, for the
            // hint the "select one" string.
            text.setText( null != target ? target.getValue() : "" );
            return convertView;
        }

        @Override
        public int getCount()
        {
            int count = super.getCount();
            // Drops the trailing hint from the count: two methods plus the hint give 3 stored
            // items and a count of 2. A zero count stays zero.
            return count > 0 ? count - 1 : count;
        }
    }
}
