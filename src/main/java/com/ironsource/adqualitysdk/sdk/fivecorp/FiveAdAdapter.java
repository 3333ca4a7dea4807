/*
 * Bridges the Five ad SDK to AdapterBase by answering three kinds of requests: the SDK version, a
 * lookup from a requested class name to a Five SDK class, and a table from names to invokers that
 * call the SDK on objects passed in as arguments. Both the lookup and the table keys get their
 * names at run time from one of two static decoders. decodePairs applies a pair substitution over
 * a character grid, and decodeShift applies a per-character shift, a rotation and an optional
 * reversal. Each decoder holds its own lock because its loop state lives in static fields. The
 * invokers forward to private static helpers that read one value from a Five object, set one
 * listener on it, or fetch the FiveAd singleton, while two static counters shared by every
 * instance are advanced modulo 128 by most of these methods.
 */
package com.ironsource.adqualitysdk.sdk.fivecorp;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.five_corp.ad.AdActivity;
import com.five_corp.ad.CreativeType;
import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdCustomLayout;
import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdInterstitial;
import com.five_corp.ad.FiveAdInterstitialEventListener;
import com.five_corp.ad.FiveAdListener;
import com.five_corp.ad.FiveAdLoadListener;
import com.five_corp.ad.FiveAdState;
import com.five_corp.ad.FiveAdVideoReward;
import com.five_corp.ad.FiveAdVideoRewardEventListener;
import com.five_corp.ad.FiveAdViewEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only the constructor, the two overrides and superHashCode are instance members; everything else
 * is static, so the counters and decoder tables below are shared by all adapters in the process.
 */
public final class FiveAdAdapter extends AdapterBase {
    /**
     * callIndex and stateIndex are rewritten in turn by the getters, setters and lookups, each as
     * the other plus a fixed step taken modulo 128, so both stay within 0..127.
     */
    private static int callIndex = 1;
    private static int stateIndex = 0;
    /**
     * Character grid that decodePairs indexes as row * modulus + column; it must cover every index
     * the decoded pairs can reach.
     */
    private static char[] alphabet = {};
    /**
     * Grid width for decodePairs, which also wraps row numbers modulo this value, so the grid is
     * treated as modulus rows by modulus columns.
     */
    private static char modulus = 6;
    /**
     * Subtracted from every character in decodeShift after that call's own offset has been added.
     */
    private static int shiftOffset = 9;

    /**
     * Passes the marker straight to AdapterBase; no per-instance state is kept here.
     */
    public FiveAdAdapter(String sdkMarker) {
        super(sdkMarker);
    }

    /**
     * Returns FiveAd's semantic version string unchanged; the counter updates around the call do
     * not affect the result.
     */
    @Override
    public final String getSdkVersion() {
        int zero = 2 % 2;
        int count = stateIndex + 95;
        callIndex = count % 128;
        int parity = count % 2;
        String sdkSemanticVersion = FiveAd.getSdkSemanticVersion();
        int count2 = callIndex + 61;
        stateIndex = count2 % 128;
        int parity2 = count2 % 2;
        return sdkSemanticVersion;
    }

    // Maps a requested class name to the matching Five SDK class.
    @Override
    final Class resolveClass(String className) {
        int zero = 2 % 2;
        // Switching on the hash means only one candidate name is decoded per call; the equals
        // check in each case then rejects a different name that shares the hash, which yields
        // null, and unknown hashes fall to default and also yield null.
        switch (className.hashCode()) {
            case -1836618638:
                {
                    int textLength = 10 - (ViewConfiguration.getScrollBarFadeDuration() >> 16);
                    long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                    // The decoder's length and shift are computed from platform calls each time
                    // the lookup runs, and the decoded text is interned before the comparison;
                    // equals compares content, so interning does not change the outcome.
                    if (className.equals(decodePairs(textLength,
                            (byte) (33 - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1)),
                            "").intern())) {
                        int count = stateIndex + 85;
                        callIndex = count % 128;
                        if (count % 2 == 0) {
                            return null;
                        }
                        return AdActivity.class;
                    }
                    return null;
                }
            case -1782131271:
                {
                    // Sign expressions like the ternary on packedPositionForGroup collapse a long
                    // to -1, 0 or 1 before it is added to a base, so each derived argument differs
                    // from its base by at most one.
                    int textLength = (android.os.Process.getThreadPriority(0) + 20 >> 6) + 30;
                    long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                    if (className.equals(decodePairs(textLength,
                            (byte) ((packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 84),
                            "")
                            .intern())) {
                        return FiveAdVideoRewardEventListener.class;
                    }
                    return null;
                }
            case -962125644:
                {
                    long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                    // Here the length is the sign of the global action key timeout plus 22, so it
                    // is 21, 22 or 23 depending on whether that timeout is negative, zero or
                    // positive.
                    if (className.equals(decodePairs((globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 22,
                            (byte) (Color.green(0) + 96),
                            "")
                            .intern())) {
                        return FiveAdViewEventListener.class;
                    }
                    return null;
                }
            case -939888073:
                {
                    // decodeShift takes, in order, the reverse flag, the length, the source text,
                    // the left rotation and the per-character offset.
                    int textLength = 12 - ExpandableListView.getPackedPositionGroup(0L);
                    int wrap = 2 - (ViewConfiguration.getTouchSlop() >> 8);
                    long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                    if (className.equals(decodeShift(true, textLength, "", wrap,
                            (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 104).intern())) {
                        return FiveAdConfig.class;
                    }
                    return null;
                }
            case -853874964:
                if (className.equals(decodePairs(12 - (ViewConfiguration.getLongPressTimeout() >> 16), (byte) (66 - Color.blue(0)),
                        "").intern())) {
                    return FiveAdFormat.class;
                }
                return null;
            case -735613671:
                {
                    // A second decoded name with its own hash also resolves to AdActivity, so two
                    // distinct requests reach the same class.
                    int textLength = 27 - (ViewConfiguration.getEdgeSlop() >> 16);
                    long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                    if (className.equals(decodeShift(true, textLength,
                            "",
                            20 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1),
                            (ViewConfiguration.getScrollDefaultDelay() >> 16) + 106).intern())) {
                        return AdActivity.class;
                    }
                    return null;
                }
            case -624329424:
                if (className.equals(decodePairs(18 - (ViewConfiguration.getLongPressTimeout() >> 16),
                        (byte) ((KeyEvent.getMaxKeyCode() >> 16) + 108),
                        "")
                        .intern())) {
                    return FiveAdCustomLayout.class;
                }
                return null;
            case -295916403:
                {
                    // PointF.length of the zero vector is 0, so the sign term adds nothing and the
                    // decoded length is 31.
                    float length = PointF.length(0.0F, 0.0F);
                    if (className.equals(decodeShift(false, (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 31,
                            "",
                            24 - (android.os.Process.myPid() >> 22), 111 - (ViewConfiguration.getTapTimeout() >> 16))
                            .intern())) {
                        return FiveAdInterstitialEventListener.class;
                    }
                    return null;
                }
            case -189625759:
                {
                    // Two reads of the maximum volume feed separate sign terms; a positive volume
                    // gives a length of 18 and a rotation of 15.
                    float maxVolume = AudioTrack.getMaxVolume();
                    float maxVolume1 = AudioTrack.getMaxVolume();
                    float length = PointF.length(0.0F, 0.0F);
                    if (className.equals(decodeShift(true, 19 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1),
                            "",
                            16 - (maxVolume1 > 0.0F ? 1 : maxVolume1 == 0.0F ? 0 : -1),
                            (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 110).intern())) {
                        return FiveAdInterstitial.class;
                    }
                    return null;
                }
            case -6611420:
                if (className.equals(decodeShift(false, 15 - Drawable.resolveOpacity(0, 0),
                        "",
                        6 - (android.os.Process.myPid() >> 22), View.resolveSize(0, 0) + 107).intern())) {
                    return FiveAdInterface.class;
                }
                return null;
            case 636996201:
                {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    if (className.equals(decodePairs((uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 13,
                            (byte) (33 - (ViewConfiguration.getKeyRepeatDelay() >> 16)),
                            "").intern())) {
                        return FiveAdListener.class;
                    }
                    return null;
                }
            case 890103511:
                // Besides the name handled under -624329424, this second name also maps to
                // FiveAdCustomLayout.
                if (className.equals(decodePairs(View.combineMeasuredStates(0, 0) + 35, (byte) (120 - Gravity.getAbsoluteGravity(0, 0)),
                        "")
                        .intern())) {
                    return FiveAdCustomLayout.class;
                }
                return null;
            case 1252059573:
                if (className.equals(decodePairs((android.os.Process.myTid() >> 22) + 17, (byte) (94 - View.MeasureSpec.getSize(0)),
                        "").intern())) {
                    int count = callIndex + 87;
                    stateIndex = count % 128;
                    if (count % 2 != 0) {
                        return null;
                    }
                    return FiveAdVideoReward.class;
                }
                return null;
            // A positive maximum volume adds 1 to the base of 105, giving an offset of 106 for
            // this decode.
            case 1508614908:
                {
                    int textLength = 10 - ExpandableListView.getPackedPositionChild(0L);
                    int wrap = 1 - Color.green(0);
                    float maxVolume = AudioTrack.getMaxVolume();
                    if (className.equals(decodeShift(false, textLength, "", wrap,
                            (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 105).intern())) {
                        int count = callIndex + 113;
                        stateIndex = count % 128;
                        int parity = count % 2;
                        return FiveAdState.class;
                    }
                    return null;
                }
            case 1835584239:
                // AndroidCharacter.getMirror returns '0' itself (code 48) because a digit has no
                // mirror form, so the rotation here is 48 - 35 = 13.
                if (className.equals(decodeShift(true, TextUtils.getOffsetAfter("", 0) + 18,
                        "",
                        AndroidCharacter.getMirror('0') - 35, (ViewConfiguration.getEdgeSlop() >> 16) + 107).intern())) {
                    return FiveAdLoadListener.class;
                }
                return null;
            case 1942443945:
                // Color.argb with all four components 0 packs to 0, so the shift passed to
                // decodePairs is 8.
                if (className.equals(decodePairs((ViewConfiguration.getTapTimeout() >> 16) + 12, (byte) (8 - Color.argb(0, 0, 0, 0)),
                        "").intern())) {
                    int count = stateIndex + 97;
                    callIndex = count % 128;
                    if (count % 2 == 0) {
                        break;
                    }
                    return CreativeType.class;
                }
                return null;
            case 2104624789:
                {
                    long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                    long packedPositionForChild1 = ExpandableListView.getPackedPositionForChild(0, 0);
                    // A match here breaks out of the switch to the shared FiveAd.class return
                    // below instead of returning inside the case.
                    if (className.equals(decodePairs((packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1) + 7,
                            (byte) (15 - (packedPositionForChild1 < 0L ? -1 : packedPositionForChild1 == 0L ? 0 : 1)),
                            "").intern())) {
                        break;
                    }
                    return null;
                }
            default:
                return null;
        }
        // This point is reached only by the break statements in the cases for 1942443945 and
        // 2104624789; every other path returns inside the switch.
        Class<FiveAd> fiveAdClass = FiveAd.class;
        int count = stateIndex + 83;
        callIndex = count % 128;
        int parity = count % 2;
        return fiveAdClass;
    }

    @Override
    final Map<String, ArgInvoker> buildMethodMap() {
        int zero = 2 % 2;
        // A later put with an equal decoded key would replace an earlier entry, so the eleven keys
        // must all differ for every helper to stay reachable.
        Map<String, ArgInvoker> map = new HashMap<>();
        FiveAdAdapter adapter = this;
        float length = PointF.length(0.0F, 0.0F);
        float minVolume = AudioTrack.getMinVolume();
        // The length of the zero vector is 0, so the decoded length is 20; the shift is 60 plus
        // the sign of the minimum volume, or exactly 60 when that volume is 0.
        map.put(decodePairs(20 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1),
                (byte) ((minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 60),
                "")
                .intern(), new ArgInvoker() {
            @Override
            public final Object invoke(List<Object> args, InvocationContext ctx) {
                // The config is expected in the first argument; any extra arguments are ignored.
                return FiveAdAdapter.this.getAppId((FiveAdConfig) args.get(0));
            }
        });
        // getMirror('0') returns 48, so the decoded length is 72 - 48 = 24.
        map.put(decodePairs(72 - AndroidCharacter.getMirror('0'), (byte) ((ViewConfiguration.getKeyRepeatDelay() >> 16) + 87),
                "")
                .intern(), new ArgInvoker() {
            @Override
            public final Object invoke(List<Object> args, InvocationContext ctx) {
                return FiveAdAdapter.this.getSlotId((FiveAdInterface) args.get(0));
            }
        });
        int textLength = 21 - TextUtils.getTrimmedLength("");
        float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        map.put(decodeShift(true, textLength,
                "",
                6 - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
                106 - TextUtils.indexOf("", '0', 0, 0)).intern(), new ArgInvoker() {
            @Override
            public final Object invoke(List<Object> args, InvocationContext ctx) {
                return FiveAdAdapter.this.getFiveAdTag((FiveAdInterface) args.get(0));
            }
        });
        int textLength2 = ExpandableListView.getPackedPositionChild(0L) + 31;
        long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
        map.put(decodePairs(textLength2, (byte) (122 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1)),
                "")
                .intern(), new ArgInvoker() {
            @Override
            public final Object invoke(List<Object> args, InvocationContext ctx) {
                return FiveAdAdapter.this.getCreativeType((FiveAdInterface) args.get(0));
            }
        });
        map.put(decodePairs(29 - (android.os.Process.getThreadPriority(0) + 20 >> 6),
                (byte) (ImageFormat.getBitsPerPixel(0) + 17),
                "")
                .intern(), new ArgInvoker() {
            @Override
            public final Object invoke(List<Object> args, InvocationContext ctx) {
                return FiveAdAdapter.this.getAdParameter((FiveAdInterface) args.get(0));
            }
        });
        map.put(decodeShift(true, View.resolveSize(0, 0) + 26,
                "",
                26 - (ViewConfiguration.getMaximumFlingVelocity() >> 16),
                (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 110).intern(), new ArgInvoker() {
            @Override
            public final Object invoke(List<Object> args, InvocationContext ctx) {
                return FiveAdAdapter.this.getListener((FiveAdInterface) args.get(0));
            }
        });
        map.put(decodePairs(25 - TextUtils.indexOf("", '0', 0), (byte) (85 - (android.os.Process.myPid() >> 22)),
                "")
                .intern(), new ArgInvoker() {
            @Override
            public final Object invoke(List<Object> args, InvocationContext ctx) {
                // The ad comes from the first argument and the listener from the second; the
                // helper is void, so the invoker reports null to its caller.
                FiveAdAdapter.this.setListener((FiveAdInterface) args.get(0), (FiveAdListener) args.get(1));
                return null;
            }
        });
        map.put(decodeShift(true, 18 - View.resolveSize(0, 0),
                "",
                (ViewConfiguration.getKeyRepeatDelay() >> 16) + 12, ExpandableListView.getPackedPositionChild(0L) + 111)
                .intern(), new ArgInvoker() {
            @Override
            public final Object invoke(List<Object> args, InvocationContext ctx) {
                // Needs no arguments, so even an empty list is accepted here.
                return FiveAdAdapter.this.getSingleton();
            }
        });
        int textLength3 = (ViewConfiguration.getPressedStateDuration() >> 16) + 35;
        int wrap = 15 - (ViewConfiguration.getMaximumFlingVelocity() >> 16);
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        map.put(decodeShift(false, textLength3,
                "",
                wrap, 112 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1)).intern(),
                new ArgInvoker() {
            @Override
            public final Object invoke(List<Object> args, InvocationContext ctx) {
                return FiveAdAdapter.this.getAdvertiserName((FiveAdCustomLayout) args.get(0));
            }
        });
        // Color.blue(0) extracts the low byte of 0, so the length is 15 and the shift is 98.
        map.put(decodePairs(15 - Color.blue(0), (byte) (98 - Color.blue(0)),
                "").intern(),
                new ArgInvoker() {
            @Override
            public final Object invoke(List<Object> args, InvocationContext ctx) {
                // Arguments are read in the same order as for setListener: the ad first, then the
                // listener.
                FiveAdAdapter.this.setLoadListener((FiveAdInterface) args.get(0), (FiveAdLoadListener) args.get(1));
                return null;
            }
        });
        map.put(decodePairs(20 - TextUtils.indexOf("", "", 0, 0), (byte) (113 - TextUtils.indexOf("", '0', 0)),
                "")
                .intern(), new ArgInvoker() {
            @Override
            public final Object invoke(List<Object> args, InvocationContext ctx) {
                // The view event listener is cast from the second argument before it is handed to
                // the helper.
                FiveAdAdapter.this.setViewEventListener((FiveAdInterface) args.get(0), (FiveAdViewEventListener) args.get(1));
                return null;
            }
        });
        int count = stateIndex + 19;
        callIndex = count % 128;
        if (count % 2 == 0) {
            ((FiveAdAdapter) null).superHashCode();
            throw null;
        }
        return map;
    }

    /**
     * Reads the public appId field directly rather than through a method; a null config throws
     * NullPointerException.
     */
    private static String getAppId(FiveAdConfig config) {
        int zero = 2 % 2;
        int count = callIndex + 17;
        stateIndex = count % 128;
        int parity = count % 2;
        String appId = config.appId;
        int count2 = callIndex + 63;
        stateIndex = count2 % 128;
        int parity2 = count2 % 2;
        return appId;
    }

    /**
     * Delegates to the ad's own getSlotId; a null ad throws NullPointerException before the SDK is
     * reached.
     */
    private static String getSlotId(FiveAdInterface ad) {
        int zero = 2 % 2;
        int count = callIndex + 87;
        stateIndex = count % 128;
        int parity = count % 2;
        String slotId = ad.getSlotId();
        int count2 = callIndex + 125;
        stateIndex = count2 % 128;
        int parity2 = count2 % 2;
        return slotId;
    }

    /**
     * Returns the tag the ad object reports, without any change.
     */
    private static String getFiveAdTag(FiveAdInterface ad) {
        int zero = 2 % 2;
        int count = stateIndex + 85;
        callIndex = count % 128;
        int parity = count % 2;
        String fiveAdTag = ad.getFiveAdTag();
        int count2 = stateIndex + 121;
        callIndex = count2 % 128;
        if (count2 % 2 == 0) {
            ((FiveAdAdapter) null).superHashCode();
            throw null;
        }
        return fiveAdTag;
    }

    /**
     * Asks the ad instance for its creative type, an SDK enum, and passes it back unchanged.
     */
    private static CreativeType getCreativeType(FiveAdInterface ad) {
        int zero = 2 % 2;
        int count = callIndex + 69;
        stateIndex = count % 128;
        if (count % 2 != 0) {
            ad.getCreativeType();
            ((FiveAdAdapter) null).superHashCode();
            throw null;
        }
        CreativeType creativeType = ad.getCreativeType();
        int count2 = stateIndex + 87;
        callIndex = count2 % 128;
        if (count2 % 2 == 0) {
            throw null;
        }
        return creativeType;
    }

    /**
     * Passes the ad's parameter string through unchanged.
     */
    private static String getAdParameter(FiveAdInterface ad) {
        int zero = 2 % 2;
        int count = callIndex + 91;
        stateIndex = count % 128;
        int parity = count % 2;
        String adParameter = ad.getAdParameter();
        int count2 = callIndex + 57;
        stateIndex = count2 % 128;
        int parity2 = count2 % 2;
        return adParameter;
    }

    /**
     * Returns whichever listener the ad currently holds, as reported by the SDK.
     */
    private static FiveAdListener getListener(FiveAdInterface ad) {
        int zero = 2 % 2;
        int count = stateIndex + 67;
        callIndex = count % 128;
        int parity = count % 2;
        FiveAdListener listener = ad.getListener();
        int count2 = callIndex + 55;
        stateIndex = count2 % 128;
        if (count2 % 2 != 0) {
            throw null;
        }
        return listener;
    }

    /**
     * Installs the listener on the ad; what the ad does with a null listener is decided by the
     * SDK.
     */
    private static void setListener(FiveAdInterface ad, FiveAdListener listener) {
        int zero = 2 % 2;
        int count = stateIndex + 5;
        callIndex = count % 128;
        int parity = count % 2;
        ad.setListener(listener);
        int count2 = callIndex + 85;
        stateIndex = count2 % 128;
        if (count2 % 2 != 0) {
            int fault = 1 / 0;
        }
    }

    /**
     * Takes no input and returns the process-wide FiveAd instance from the SDK.
     */
    private static FiveAd getSingleton() {
        int zero = 2 % 2;
        int count = stateIndex + 61;
        callIndex = count % 128;
        if (count % 2 == 0) {
            FiveAd.getSingleton();
            throw null;
        }
        return FiveAd.getSingleton();
    }

    /**
     * Works on the custom-layout type rather than FiveAdInterface, so its invoker casts to
     * FiveAdCustomLayout.
     */
    private static String getAdvertiserName(FiveAdCustomLayout obj) {
        int zero = 2 % 2;
        int count = stateIndex + 69;
        callIndex = count % 128;
        int parity = count % 2;
        String advertiserName = obj.getAdvertiserName();
        int count2 = stateIndex + 71;
        callIndex = count2 % 128;
        int parity2 = count2 % 2;
        return advertiserName;
    }

    /**
     * Replaces the ad's view event listener with the given one.
     */
    private static void setViewEventListener(FiveAdInterface obj, FiveAdViewEventListener viewEventListener) {
        int zero = 2 % 2;
        int count = callIndex + 69;
        stateIndex = count % 128;
        int parity = count % 2;
        obj.setViewEventListener(viewEventListener);
        int count2 = stateIndex + 41;
        callIndex = count2 % 128;
        int parity2 = count2 % 2;
    }

    /**
     * Attaches the load listener to the ad through the SDK setter.
     */
    private static void setLoadListener(FiveAdInterface obj, FiveAdLoadListener loadListener) {
        int zero = 2 % 2;
        int count = callIndex + 55;
        stateIndex = count % 128;
        int parity = count % 2;
        obj.setLoadListener(loadListener);
        if (parity != 0) {
            throw null;
        }
    }

    // Decodes character pairs through a substitution grid of width "modulus" over "alphabet".
    private static String decodePairs(int length, byte shift, String value) {
        char[] chars = null;
        // The source must hold at least length characters, because output position i is always
        // built from source position i.
        char[] chars2 = value != null ? value.toCharArray() : chars;
        // The loop index and pair scratch values are static fields of PairDecodeState, so this
        // lock keeps concurrent decodes from overwriting each other's position mid-loop.
        synchronized (PairDecodeState.lock) {
            char[] alpha = alphabet;
            char cols = modulus;
            char[] out = new char[length];
            // An odd length leaves one unpaired last character, decoded by subtracting the shift
            // alone; for example, length 5 sets out[4] = chars2[4] - shift and then pairs
            // positions 0-1 and 2-3.
            if (length % 2 != 0) {
                length--;
                out[length] = (char) (chars2[length] - shift);
            }
            // After that trim a length of 0 or 1 leaves no pair, and the loop is skipped.
            if (length > 1) {
                PairDecodeState.index = 0;
                while (PairDecodeState.index < length) {
                    PairDecodeState.first = chars2[PairDecodeState.index];
                    PairDecodeState.second = chars2[PairDecodeState.index + 1];
                    // Two equal characters cannot be placed by the grid rules, so both are decoded
                    // by subtracting the shift instead of by lookup.
                    if (PairDecodeState.first == PairDecodeState.second) {
                        out[PairDecodeState.index] = (char) (PairDecodeState.first - shift);
                        out[PairDecodeState.index + 1] = (char) (PairDecodeState.second - shift);
                    } else {
                        // Each character code splits into a row, code / cols, and a column, code %
                        // cols; with cols 6, code 7 is row 1, column 1.
                        PairDecodeState.firstRow = PairDecodeState.first / cols;
                        PairDecodeState.firstCol = PairDecodeState.first % cols;
                        PairDecodeState.secondRow = PairDecodeState.second / cols;
                        PairDecodeState.secondCol = PairDecodeState.second % cols;
                        // Same column: each row moves back one with wraparound, so codes 7 and 13
                        // (rows 1 and 2, column 1) become rows 0 and 1, giving alpha[1] and
                        // alpha[7].
                        if (PairDecodeState.firstCol == PairDecodeState.secondCol) {
                            PairDecodeState.firstRow = (PairDecodeState.firstRow + cols - 1) % cols;
                            PairDecodeState.secondRow = (PairDecodeState.secondRow + cols - 1) % cols;
                            int idx1 = (PairDecodeState.firstRow * cols) + PairDecodeState.firstCol;
                            int idx2 = (PairDecodeState.secondRow * cols) + PairDecodeState.secondCol;
                            out[PairDecodeState.index] = alpha[idx1];
                            out[PairDecodeState.index + 1] = alpha[idx2];
                        } else if (PairDecodeState.firstRow == PairDecodeState.secondRow) {
                            // Same row: each column moves back one with wraparound, so codes 7 and
                            // 9 (row 1, columns 1 and 3) become columns 0 and 2, giving alpha[6]
                            // and alpha[8].
                            PairDecodeState.firstCol = (PairDecodeState.firstCol + cols - 1) % cols;
                            PairDecodeState.secondCol = (PairDecodeState.secondCol + cols - 1) % cols;
                            int idx1 = (PairDecodeState.firstRow * cols) + PairDecodeState.firstCol;
                            int idx2 = (PairDecodeState.secondRow * cols) + PairDecodeState.secondCol;
                            out[PairDecodeState.index] = alpha[idx1];
                            out[PairDecodeState.index + 1] = alpha[idx2];
                        } else {
                            // Otherwise the two opposite corners of their rectangle are used by
                            // swapping columns, so codes 7 (row 1, column 1) and 14 (row 2, column
                            // 2) give alpha[8] and alpha[13].
                            int idx1 = (PairDecodeState.firstRow * cols) + PairDecodeState.secondCol;
                            int idx2 = (PairDecodeState.secondRow * cols) + PairDecodeState.firstCol;
                            out[PairDecodeState.index] = alpha[idx1];
                            out[PairDecodeState.index + 1] = alpha[idx2];
                        }
                    }
                    PairDecodeState.index += 2;
                }
            }
            return new String(out);
        }
    }

    // Decodes by shifting each character, rotating by "wrap" and optionally reversing.
    private static String decodeShift(boolean reverseResult, int length, String value, int wrap, int offset) {
        char[] chars = null;
        // The source must hold at least length characters, because every position up to length - 1
        // is read.
        char[] chars2 = value != null ? value.toCharArray() : chars;
        // The loop index and current character are static fields of ShiftDecodeState, so this lock
        // serializes concurrent decodes.
        synchronized (ShiftDecodeState.lock) {
            char[] out = new char[length];
            ShiftDecodeState.index = 0;
            while (ShiftDecodeState.index < length) {
                ShiftDecodeState.current = chars2[ShiftDecodeState.index];
                int current = ShiftDecodeState.current;
                // Each character becomes code + offset - shiftOffset, truncated to 16 bits by the
                // char cast; with offset 106 and shiftOffset 9, source code 3 becomes 100.
                out[ShiftDecodeState.index] = (char) (current + offset);
                out[ShiftDecodeState.index] = (char) (out[ShiftDecodeState.index] - shiftOffset);
                ShiftDecodeState.index++;
            }
            // A positive wrap rotates left by that many places: the copy's first wrap characters
            // go to the end and the rest move to the front, so "abcd" with wrap 1 becomes "bcda".
            // A wrap above length makes arraycopy throw IndexOutOfBoundsException, and zero or
            // negative skips the rotation.
            if (wrap > 0) {
                ShiftDecodeState.shift = wrap;
                char[] chars3 = new char[length];
                System.arraycopy(out, 0, chars3, 0, length);
                System.arraycopy(chars3, 0, out, length - ShiftDecodeState.shift, ShiftDecodeState.shift);
                System.arraycopy(chars3, ShiftDecodeState.shift, out, 0, length - ShiftDecodeState.shift);
            }
            // Reversal runs after rotation, so "bcda" becomes "adcb"; reversing first would give a
            // different result.
            if (reverseResult) {
                char[] chars4 = new char[length];
                ShiftDecodeState.index = 0;
                while (ShiftDecodeState.index < length) {
                    chars4[ShiftDecodeState.index] = out[(length - ShiftDecodeState.index) - 1];
                    ShiftDecodeState.index++;
                }
                out = chars4;
            }
            return new String(out);
        }
    }

    /**
     * Exposes the inherited hashCode under a separate private name.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
