package com.google.android.gms.maps;

public final class R {

    public static final class id {

        public final static int none = 2131362701;
        public final static int normal = 2131362702;
        public final static int satellite = 2131362868;
        public final static int terrain = 2131363018;
        public final static int hybrid = 2131362485;

        private id() {

        }

    }

    public static final class styleable {

        public static final int[] MapAttrs = new int[]{2130968624, 2130968750, 2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130969173, 2130969174, 2130969175, 2130969176, 2130969274, 2130969294, 2130969747, 2130969748, 2130969749, 2130969750, 2130969751, 2130969752, 2130969753, 2130969754, 2130969758, 2130969790};
        public static final int MapAttrs_ambientEnabled = 0x00000000;
        public static final int MapAttrs_cameraBearing = 0x00000001;
        public static final int MapAttrs_cameraMaxZoomPreference = 0x00000002;
        public static final int MapAttrs_cameraMinZoomPreference = 0x00000003;
        public static final int MapAttrs_cameraTargetLat = 0x00000004;
        public static final int MapAttrs_cameraTargetLng = 0x00000005;
        public static final int MapAttrs_cameraTilt = 0x00000006;
        public static final int MapAttrs_cameraZoom = 0x00000007;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 0x00000008;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 0x00000009;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 0x0000000a;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 0x0000000b;
        public static final int MapAttrs_liteMode = 0x0000000c;
        public static final int MapAttrs_mapType = 0x0000000d;
        public static final int MapAttrs_uiCompass = 0x0000000e;
        public static final int MapAttrs_uiMapToolbar = 0x0000000f;
        public static final int MapAttrs_uiRotateGestures = 0x00000010;
        public static final int MapAttrs_uiScrollGestures = 0x00000011;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 0x00000012;
        public static final int MapAttrs_uiTiltGestures = 0x00000013;
        public static final int MapAttrs_uiZoomControls = 0x00000014;
        public static final int MapAttrs_uiZoomGestures = 0x00000015;
        public static final int MapAttrs_useViewLifecycle = 0x00000016;
        public static final int MapAttrs_zOrderOnTop = 0x00000017;

        private styleable() {

        }
    }

    public static final class attr {

        public static final int ambientEnabled = 2130968624;
        public static final int cameraBearing = 2130968750;
        public static final int cameraMaxZoomPreference = 2130968751;
        public static final int cameraMinZoomPreference = 2130968752;
        public static final int cameraTargetLat = 2130968753;
        public static final int cameraTargetLng = 2130968754;
        public static final int cameraTilt = 2130968755;
        public static final int cameraZoom = 2130968756;
        public static final int latLngBoundsNorthEastLatitude = 2130969173;
        public static final int latLngBoundsNorthEastLongitude = 2130969174;
        public static final int latLngBoundsSouthWestLatitude = 2130969175;
        public static final int latLngBoundsSouthWestLongitude = 2130969176;
        public static final int liteMode = 2130969274;
        public static final int mapType = 2130969294;
        public static final int uiCompass = 2130969747;
        public static final int uiMapToolbar = 2130969748;
        public static final int uiRotateGestures = 2130969749;
        public static final int uiScrollGestures = 2130969750;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130969751;
        public static final int uiTiltGestures = 2130969752;
        public static final int uiZoomControls = 2130969753;
        public static final int uiZoomGestures = 2130969754;
        public static final int useViewLifecycle = 2130969758;
        public static final int zOrderOnTop = 2130969790;

        private attr() {

        }

    }

    private R() {

    }
}
