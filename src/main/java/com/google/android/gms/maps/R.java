package com.google.android.gms.maps;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int ambientEnabled = 2130968627;
        public static final int cameraBearing = 2130968705;
        public static final int cameraMaxZoomPreference = 2130968706;
        public static final int cameraMinZoomPreference = 2130968707;
        public static final int cameraTargetLat = 2130968708;
        public static final int cameraTargetLng = 2130968709;
        public static final int cameraTilt = 2130968710;
        public static final int cameraZoom = 2130968711;
        public static final int latLngBoundsNorthEastLatitude = 2130969078;
        public static final int latLngBoundsNorthEastLongitude = 2130969079;
        public static final int latLngBoundsSouthWestLatitude = 2130969080;
        public static final int latLngBoundsSouthWestLongitude = 2130969081;
        public static final int liteMode = 2130969168;
        public static final int mapType = 2130969171;
        public static final int uiCompass = 2130969599;
        public static final int uiMapToolbar = 2130969600;
        public static final int uiRotateGestures = 2130969601;
        public static final int uiScrollGestures = 2130969602;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130969603;
        public static final int uiTiltGestures = 2130969604;
        public static final int uiZoomControls = 2130969605;
        public static final int uiZoomGestures = 2130969606;
        public static final int useViewLifecycle = 2130969611;
        public static final int zOrderOnTop = 2130969638;
    }

    public static final class id {
        private id() {}

        public static final int hybrid = 2131362115;
        public static final int none = 2131362245;
        public static final int normal = 2131362248;
        public static final int satellite = 2131362312;
        public static final int terrain = 2131362424;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] MapAttrs = {
                2130968627,
                2130968705,
                2130968706,
                2130968707,
                2130968708,
                2130968709,
                2130968710,
                2130968711,
                2130969078,
                2130969079,
                2130969080,
                2130969081,
                2130969168,
                2130969171,
                2130969599,
                2130969600,
                2130969601,
                2130969602,
                2130969603,
                2130969604,
                2130969605,
                2130969606,
                2130969611,
                2130969638
        };
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraMaxZoomPreference = 2;
        public static final int MapAttrs_cameraMinZoomPreference = 3;
        public static final int MapAttrs_cameraTargetLat = 4;
        public static final int MapAttrs_cameraTargetLng = 5;
        public static final int MapAttrs_cameraTilt = 6;
        public static final int MapAttrs_cameraZoom = 7;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int MapAttrs_liteMode = 12;
        public static final int MapAttrs_mapType = 13;
        public static final int MapAttrs_uiCompass = 14;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 16;
        public static final int MapAttrs_uiScrollGestures = 17;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
        public static final int MapAttrs_uiTiltGestures = 19;
        public static final int MapAttrs_uiZoomControls = 20;
        public static final int MapAttrs_uiZoomGestures = 21;
        public static final int MapAttrs_useViewLifecycle = 22;
        public static final int MapAttrs_zOrderOnTop = 23;
    }
}
