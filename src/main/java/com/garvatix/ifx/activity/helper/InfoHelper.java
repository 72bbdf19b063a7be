/*
 * Builds a list of labelled diagnostic values and can write them all to the debug log. The values
 * come from several places: app name and version from resources, server update and connection
 * endpoints from the Controller singleton, and the session username, popular market ids, support
 * email, price tolerances, account page link and heap sizes. Each entry pairs a fixed label with a
 * getter object whose code runs only when the value is read, so getAllItems itself touches no
 * controller state. dumpToLog builds the list and reads every entry in order between start and end
 * markers.
 */
package com.garvatix.ifx.activity.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Debug;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;

import java.util.ArrayList;
import java.util.List;

public class InfoHelper {
    private static final String TAG = "InfoHelper";

    private final Context context;

    /**
     * Label/value pair whose value is not stored but recomputed through the getter on every
     * getValue call, so reading the same item twice can give different results, as with the heap
     * figures.
     */
    public static class InfoItem {
        private final String label;
        private final InfoValueGetter valueGetter;

        public InfoItem(String label, InfoValueGetter valueGetter) {
            this.label = label;
            this.valueGetter = valueGetter;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return valueGetter.getValue();
        }
    }

    public InfoHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns a new list on each call, in the order of the add calls below; nothing is evaluated
     * yet, so a getter that fails only fails when its own item is read.
     */
    public List<InfoItem> getAllItems() {
        List<InfoItem> list = new ArrayList<InfoItem>();

        list.add(new InfoItem("Application name", new InfoValueGetter() {
            @Override
            protected String getValue() {
                // Reads index 6 of the WhiteLabel styleable from the context's theme; the string
                // is taken out before recycle, since a TypedArray must not be read after it is
                // recycled.
                TypedArray array = context.obtainStyledAttributes(R.styleable.WhiteLabel);
                String appName = array.getString(6);
                array.recycle();
                return appName;
            }
        }));

        list.add(new InfoItem("Version", new InfoValueGetter() {
            @Override
            protected String getValue() {
                return context.getResources().getString(R.string.version);
            }
        }));

        list.add(new InfoItem("Server minimal version", new InfoValueGetter() {
            @Override
            protected String getValue() {
                return Controller.getInstance().getUpdateInfo().getServerMinimalVersion(false);
            }
        }));
        list.add(new InfoItem("Server latest version", new InfoValueGetter() {
            @Override
            protected String getValue() {
                return Controller.getInstance().getUpdateInfo().getServerLatestVersion(false);
            }
        }));
        list.add(new InfoItem("Server update URL", new InfoValueGetter() {
            @Override
            protected String getValue() {
                return Controller.getInstance().getUpdateInfo().getServerPageLink(false);
            }
        }));

        list.add(new InfoItem("Build date", new InfoValueGetter() {
            @Override
            protected String getValue() {
                return context.getResources().getString(R.string.build_date);
            }
        }));

        list.add(new InfoItem("Trading URL", new InfoValueGetter() {
            @Override
            protected String getValue() {
                return Controller.getInstance().getConnection().getTradingUrl();
            }
        }));
        list.add(new InfoItem("Streaming URL", new InfoValueGetter() {
            @Override
            protected String getValue() {
                return Controller.getInstance().getConnection().getStreamingUrl();
            }
        }));
        list.add(new InfoItem("Streaming DMA URL", new InfoValueGetter() {
            @Override
            protected String getValue() {
                return Controller.getInstance().getConnection().getStreamingDmaUrl();
            }
        }));
        list.add(new InfoItem("GCM Register URL", new InfoValueGetter() {
            @Override
            protected String getValue() {
                return Controller.getInstance().getConnection().getGCMRegisterUrl();
            }
        }));

        list.add(new InfoItem("Username", new InfoValueGetter() {
            @Override
            protected String getValue() {
                // Precondition: the context is either the application object or a
                // ThemeLanguageAwareActivity, both of which expose session settings; any other
                // context type would not pass the cast on the else branch.
                if (context instanceof TradingApplication) {
                    return ((TradingApplication) context).getSessionSettings().getUsername();
                } else {
                    return ((ThemeLanguageAwareActivity) context).getSessionSettings().getUsername();
                }
            }
        }));

        list.add(new InfoItem("Popular markets", new InfoValueGetter() {
            @Override
            protected String getValue() {
                ApiMarketDTO[] markets = Controller.getInstance().getPopularMarkets();
                // Null and empty arrays both yield an empty string; otherwise ids are joined in
                // array order, e.g. markets with ids 101 and 205 give "101, 205".
                if (markets == null || markets.length == 0) {
                    return "";
                }
                String[] ids = new String[markets.length];
                for (int i=0; i<markets.length; i++) {
                    ids[i] = "" + markets[i].getMarketId();
                }
                return TextUtils.join(", ", ids);
            }
        }));

        list.add(new InfoItem("Support email", new InfoValueGetter() {
            @Override
            protected String getValue() {
                return Controller.supportEmail;
            }
        }));

        list.add(new InfoItem("Price tolerances", new InfoValueGetter() {
            @Override
            protected String getValue() {
                double[] tolerances = Controller.priceToleranceValues;
                // Same empty handling as popular markets; each tolerance goes through
                // Common.decimalFormat before the values are joined with ", ".
                if (tolerances == null || tolerances.length == 0) {
                    return "";
                }
                String[] vals = new String[tolerances.length];
                for (int i=0; i< tolerances.length; i++) {
                    vals[i] = Common.decimalFormat(tolerances[i]);
                }
                return TextUtils.join(", ", vals);
            }
        }));

        list.add(new InfoItem("Account funding URL", new InfoValueGetter() {
            @Override
            protected String getValue() {
                return Controller.getInstance().getHtmlAccountPageLink();
            }
        }));

        list.add(new InfoItem("Heap free/total", new InfoValueGetter() {
            @Override
            protected String getValue() {
                // Java heap figures for this process in bytes as "free/total", where total is the
                // heap currently reserved by the runtime, not its maximum.
                Runtime info = Runtime.getRuntime();
                return info.freeMemory() + "/" + info.totalMemory();
            }
        }));
        list.add(new InfoItem("Native heap allocated/total", new InfoValueGetter() {
            @Override
            protected String getValue() {
                // Native heap figures in bytes as "allocated/total" from android.os.Debug.
                return Debug.getNativeHeapAllocatedSize() + "/" + Debug.getNativeHeapSize();
            }
        }));

        return list;
    }

    /**
     * Evaluates every getter here, one after another at dump time; a getter that throws ends the
     * dump before the end marker is written.
     */
    public void dumpToLog() {
        Log.d(TAG, "===== Info log start =====");
        List<InfoItem> list = getAllItems();
        for (InfoItem item : list) {
            Log.d(TAG, item.getLabel() + ": " + item.getValue());
        }
        Log.d(TAG, "===== Info log end =====");
    }

    /**
     * Non-static inner class, so each anonymous getter can reach the enclosing helper's context
     * field.
     */
    private abstract class InfoValueGetter {
        protected abstract String getValue();
    }
}
