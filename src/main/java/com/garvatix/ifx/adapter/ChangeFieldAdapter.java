/*
 * Array adapter that lets the user switch which change value a list shows, persisting the choice
 * in default shared preferences under a subclass-supplied key. A subclass also supplies a holder
 * listing the available fields; the stored id is matched against it, falling back to the first
 * available field or a stub. setChangeField and nextChangeField update the current field, refresh
 * the list, save the id and tell a listener. The adapter listens for preference changes while at
 * least one data set observer is registered, so edits made elsewhere also refresh it.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.preference.PreferenceManager;

import java.util.List;

public abstract class ChangeFieldAdapter<DataDTO> extends BaseDTOAdapter<DataDTO> implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "ChangeFieldAdapter";

    private ChangeFieldHolder mFieldHolder;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    private ChangeField mCurrentField;
    private OnChangeFieldChangedListener mListener;

    /**
     * Number of registered observers; the preference listener is attached at 0 to 1 and detached
     * on return to 0.
     */
    private int registerCount = 0;

    public interface OnChangeFieldChangedListener {
        void onChangeFieldChanged(final ChangeField changeField);
    }

    ChangeFieldAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        init(context);
    }

    ChangeFieldAdapter(Context context, int textViewResourceId, List<DataDTO> objects) {
        super(context, textViewResourceId, objects);
        init(context);
    }

    private void init(final Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mPreferences.edit();
        // The holder and current field are set up only when the subclass gives a key.
        if (getChangeFieldKey() != null) {
            mFieldHolder = createChangeFieldHolder();
            mCurrentField = getChangeField();
        }
    }

    public void setChangeField(final ChangeField changeField) {
        // A null field or the field already shown leaves state, preferences and the listener
        // untouched.
        if (changeField == null || changeField.equals(mCurrentField)) {
            return;
        }
        mCurrentField = changeField;
        notifyDataSetChanged();
        // The list is refreshed before the id is written, and the write is asynchronous through
        // apply.
        mEditor.putInt(getChangeFieldKey(), changeField.id()).apply();
        if (mListener != null) {
            mListener.onChangeFieldChanged(changeField);
        }
    }

    public ChangeField getChangeField() {
        // -1 is read when nothing is stored, which then resolves through the fallbacks below.
        return getAvailableChangeFieldForId(mPreferences.getInt(getChangeFieldKey(), -1));
    }

    public ChangeField getCurrentChangeField() {
        if (mCurrentField == null) {
            mCurrentField = getChangeField();
        }
        return mCurrentField;
    }

    private ChangeField getAvailableChangeFieldForId(final int id) {
        if (mFieldHolder.haveAvailable()) {
            for (ChangeField field : mFieldHolder.available()) {
                if (field.id() == id) {
                    return field;
                }
            }
            // An unknown id resolves to the first available field.
            return mFieldHolder.available()[0];
        }
        return ChangeFieldHolder.STUB;
    }

    public void nextChangeField() {
        if (!mFieldHolder.haveAvailable()) {
            return;
        }
        final int currentId = mCurrentField.id();
        int currentIndex = -1;
        for (int i = 0; i < mFieldHolder.available().length; i++) {
            if(currentId == mFieldHolder.available()[i].id()) {
                currentIndex = i;
                break;
            }
        }
        // Advances cyclically: with three fields and the current at index 2, the next is index 0;
        // an id not found also goes to index 0.
        currentIndex = currentIndex == -1 || currentIndex == mFieldHolder.available().length - 1
                ? 0
                : currentIndex + 1;
        setChangeField(mFieldHolder.available()[currentIndex]);
    }

    public void setOnChangeFieldChangeListener(OnChangeFieldChangedListener listener) {
        mListener = listener;
    }

    ChangeFieldHolder getChangeFieldHolder() {
        return mFieldHolder;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getChangeFieldKey())) {
            final ChangeField field = getChangeField();
            // The adapter's own write also triggers this, but the field then equals the current
            // one, so nothing repeats.
            if (field != null && !field.equals(mCurrentField)) {
                mCurrentField = field;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        if(mPreferences != null) {
            if (registerCount == 0) {
                mPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            registerCount++;
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        if(mPreferences != null) {
            // Math.max keeps the count at zero when unregister is called more often than register.
            registerCount = Math.max(0, --registerCount);
            if (registerCount == 0) {
                mPreferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }

    protected abstract String getChangeFieldKey();

    protected abstract ChangeFieldHolder createChangeFieldHolder();
}
