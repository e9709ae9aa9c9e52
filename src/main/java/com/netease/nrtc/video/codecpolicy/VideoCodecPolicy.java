/*
 * Chooses video encode and decode settings. It maps a frame's pixel area to a numeric video level
 * and then to a codec level, and caps the sender's level by device tier and network type. It picks
 * hardware H264 texture, hardware H264 buffer or software paths from resolution-keyed policy
 * tables, and a config string can replace those tables. init must run first: it creates the
 * override flags and the session limiter, enables hardware H264 in both helpers and loads both
 * tables. Creation calls read the shared override flags and the helpers' enabled state each time,
 * and a synchronized limiter hands out session ids up to a configured cap.
 */
package com.netease.nrtc.video.codecpolicy;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.utility.HardwareLevelEvaluator.DeviceLevelUtils;
import com.netease.nrtc.utility.network.NetworkTypeDetector;
import com.netease.nrtc.video.channel.SenderManager;
import com.netease.nrtc.video.codec.CodecNameMapper;
import com.netease.nrtc.video.codec.CodecNameMapper.HwCodecSetting;
import com.netease.nrtc.video.codec.VideoHardwareDecoderHelper;
import com.netease.nrtc.video.codec.VideoHardwareEncoderHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 视频编解码策略，提供等级对应的编解码参数，以及根据设备状态，配置状态得到编解码策略。
 * 现阶段支持可扩展DecoderPolicy，EncoderPolicy，策略设定，配置接口通过config
 * 配置。执行单元交由VideoCodecPolicy策略实现初始化后静态调用方法，根据策略决定内部实现。
 */
public class VideoCodecPolicy {
    /**
     * Created only in init. While true, encoder creation for High video skips the resolution table
     * and uses the hardware buffer type.
     */
    private static AtomicBoolean encodeOverride;
    /**
     * Created only in init. While true, every decoder pick ignores resolution and uses the
     * hardware buffer type.
     */
    private static AtomicBoolean decodeOverride;

    /**
     * Built when the class loads with an empty table; the table gets entries only when init calls
     * load.
     */
    private static EncoderPolicy encoderPolicy = new EncoderPolicy();

    private static DecoderPolicy decoderPolicy = new DecoderPolicy();

    /**
     * Null until init runs, so acquireSession and releaseSession throw NullPointerException before
     * that.
     */
    private static SessionLimiter sessionLimiter;

    /**
     * Running init again replaces both flags with false and starts a new limiter with an empty id
     * set. The old limiter's held ids no longer count toward the cap.
     */
    public static void init() {
        decodeOverride = new AtomicBoolean(false);
        encodeOverride = new AtomicBoolean(false);
        sessionLimiter = new SessionLimiter();
        VideoHardwareDecoderHelper.enableH264();
        VideoHardwareEncoderHelper.enableH264();
        encoderPolicy.load();
        decoderPolicy.load();

    }


    public static int levelForSize(int width, int height) {
        // Rejects a zero or negative area, so a zero width or height fails here.
        Preconditions.checkArgument(width * height > 0);
        int level = 5;
        // The bounds are inclusive and are checked smallest first. For example, 640x360 = 230400
        // is above 153600 but not above 307200, so it gives level 4. Level numbers do not rise
        // with size: 960x540 gives 6, 1280x720 gives 5 and 1920x1080 gives 7. An area above
        // 2073600 keeps the initial 5.
        long size = width * height;
        if (size <= 160 * 240) { // 38400
            level = 1;
        } else if (size <= 352 * 288) { // 101376
            level = 2;
        } else if (size <= 320 * 480) { // 153600
            level = 3;
        } else if (size <= 640 * 480) { // 307200
            level = 4;
        } else if (size <= 960 * 540) { // 518400
            level = 6;
        } else if (size <= 720 * 1280) { // 921600
            level = 5;
        } else if (size <= 1080 * 1920) { // 2073600
            level = 7;
        }
        return level;
    }

    /**
     * Maps video levels 1..7 to codec levels. Any other input returns defaultCodecLevel unchanged,
     * so remapLevel(9, 6) gives 6.
     */
    public static int remapLevel(int level, int defaultCodecLevel) {
        switch (level) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return 10;
            case 6:
                return 8;
            case 7:
                return 11;
            default:
                break;
        }
        return defaultCodecLevel;
    }

    /**
     * usage: 映射到编码level，
     * Parameters: [level]  定义的视频等级
     * return: 编码level
     * 目前默认映射规则：
     * 1 = 2, 2 = 3, 3 = 5, 4 = 6, 5 = 10, 6 = 8, 7 = 11, 其他 = 6
     */
    public static int codecLevel(int level) {
        int codecLevel = 6;
        switch (level) {
            case 1:
                codecLevel = 2;
                break;
            case 2:
                codecLevel = 3;
                break;
            case 3:
                codecLevel = 5;
                break;
            case 4:
                codecLevel = 6;
                break;
            case 5:
                codecLevel = 10;
                break;
            case 6:
                codecLevel = 8;
                break;
            case 7:
                codecLevel = 11;
                break;
            default:
                break;
        }

        // For levels 1..7, remapLevel returns the same values as the switch above. Only unknown
        // levels reach the default of 6 computed here.
        return remapLevel(level, codecLevel);
    }

    /**
     * usage: 获取默认视频等级
     * return: 默认视频等级
     */
    public static int defaultLevel(boolean isRemapLevel) {
        // Returns 5 whatever the flag. codecLevel(5) turns that into codec level 10.
        return 5;
    }

    /**
     * The codec index sent to the peers (CodecUtils: 4 hw_h264, 5 x264): the hardware H264 encoder
     * when it is supported and enabled, else x264. The mode does not change it.
     */
    public static int getVideoCodec(boolean multiMode) {
        return isEncoderSupported() && isEncoderEnabled() ? 4 : 5;
    }

    public static void setEncodeOverride(boolean encodeOverride) {
        // Throws NullPointerException if init has not run, because init creates the flag.
        VideoCodecPolicy.encodeOverride.set(encodeOverride);

    }

    public static boolean isEncodeOverride() {
        return VideoCodecPolicy.encodeOverride.get();
    }

    public static boolean isDecodeOverride() {
        return VideoCodecPolicy.decodeOverride.get();
    }

    public static void setDecodeOverride(boolean decodeOverride) {
        // Also needs init first. The next pickDecType call reads the new value.
        VideoCodecPolicy.decodeOverride.set(decodeOverride);
    }

    public static boolean isEncoderSupported() {
        return VideoHardwareEncoderHelper.isH264Supported();
    }

    public static boolean isDecoderSupported() {
        return VideoHardwareDecoderHelper.isH264Supported();
    }

    public static boolean isEncoderEnabled() {
        return VideoHardwareEncoderHelper.isH264Enabled();
    }

    public static boolean isDecoderEnabled() {
        return VideoHardwareDecoderHelper.isH264Enabled();
    }

    /**
     * Sets the helper flag that pickEncType checks last. After a disable, createEncoder returns a
     * non-hardware setting, except for High video under the encode override, which enables
     * hardware again.
     */
    public static void setEncoderHwMode(boolean hw) {
        if (hw) {
            VideoHardwareEncoderHelper.enableH264();
        } else {
            VideoHardwareEncoderHelper.disableH264();
        }
    }

    /**
     * After a disable, createDecoder returns 2 unless the decode override is set, because
     * pickDecType enables hardware again in that case.
     */
    public static void setDecoderHwMode(boolean hw) {
        if (hw) {
            VideoHardwareDecoderHelper.enableH264();
        } else {
            VideoHardwareDecoderHelper.disableH264();
        }

    }

    public static HwCodecSetting createEncoder(Context context, int level, int width, int height, SenderManager.VideoType videoType, boolean forceSoft) {
        return encoderPolicy.create(context, level, width, height, videoType, forceSoft);
    }

    /**
     * forceSoft, the configured decoder name, the override and the table are checked in that order
     * inside create.
     */
    public static HwCodecSetting createDecoder(int level, int width, int height, boolean forceSoft) {
        return decoderPolicy.create(level, width, height, forceSoft);
    }

    /**
     * The result is a codec level, not a video level. Device tier 1 gives codecLevel(2)=3, tier 2
     * gives codecLevel(3)=5 and any other tier gives codecLevel(4)=6, and clampLevel then applies
     * the network caps.
     */
    private static int selectLevel(Context context, boolean forceSoft) {
        int deviceLevel = DeviceLevelUtils.getDeviceLevel();
        int level;
        switch (deviceLevel) {
            case 1:
                level = codecLevel(2);
                break;
            case 2:
                level = codecLevel(3);
                break;
            default:
                level = codecLevel(4);
                break;
        }

        return clampLevel(context, level, forceSoft);
    }

    private static int clampLevel(Context context, int level, boolean forceSoft) {
        // The context's application context is fetched, so a null context throws here.
        int networkType = NetworkTypeDetector.getNetworkType(context.getApplicationContext());
        // 仅在网络类型为10或20时允许高于codecLevel(4)的等级
        if (level > codecLevel(4)) {
            // Network types other than 10 and 20 drop a level above 6 to 5 with forceSoft, or to 6
            // without. For the values selectLevel passes in (at most 6), this branch does not
            // change the level.
            if (networkType != 10 && networkType != 20) {
                level = forceSoft ? codecLevel(3) : codecLevel(4);
            }
        }

        // Applies on every network: any codec level above 10, such as 11, becomes 10, or 6 with
        // forceSoft.
        if (level > codecLevel(5)) {
            level = forceSoft ? codecLevel(4) : codecLevel(5);
        }

        return level;
    }

    private static int cpuMaxLevel() {
        // The ceiling is a codec level: device tier 1 gives 3, tier 2 gives 6 and any other tier
        // gives 11.
        int deviceLevel = DeviceLevelUtils.getDeviceLevel();
        int level;
        switch (deviceLevel) {
            case 1:
                level = codecLevel(2);
                break;
            case 2:
                level = codecLevel(4);
                break;
            default:
                level = codecLevel(7);
                break;
        }
        return level;
    }

    public static int cpuTier() {
        // Turns device tiers 1 and 2 into 0 and 1; every other tier becomes 2.
        int deviceLevel = DeviceLevelUtils.getDeviceLevel();
        int level = 2;
        switch (deviceLevel) {
            case 1:
                level = 0;
                break;
            case 2:
                level = 1;
                break;
            default:
                level = 2;
                break;
        }
        return level;
    }

    /**
     * usage: 得到当前系统最大限制的视频等级.
     * Parameters: [forceCpuLimit] 是否强制CPU限制等级
     * return: 视频等级
     */
    public static int getMaxLevel(boolean forceCpuLimit) {
        // With forceCpuLimit true the cap is 11, the highest value in the codec-level map.
        // Otherwise it is the device-tier ceiling from cpuMaxLevel.
        return forceCpuLimit ? 11 : VideoCodecPolicy.cpuMaxLevel();
    }

    /**
     * usage: 得到某种设置下发送端视频默认等级.
     * Parameters: [context] 应用上下文
     * Parameters: [forceSoft] 是否强制软解限制等级
     * return: 视频等级
     */
    public static int getEncodeLevel(Context context, boolean forceSoft) {
        // Returns a codec level of 3, 5 or 6, not a video level from levelForSize, so it should
        // not be passed back into codecLevel.
        return selectLevel(context, forceSoft);
    }


    /**
     * Only 4 returns true; the listed 1, 2, 3 and 5 and every other value return false.
     */
    public static boolean isHwLevel(int level) {
        switch (level) {
            case 1:
            case 2:
            case 3:
            case 5:
                return false;
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * usage: 得到两个等级中编码level较高的一个
     * Parameters: [currentLevel] 当前期望视频等级
     * Parameters: [expectLevel] 期望视频等级
     * return: 较高的那个视频等级
     */
    public static int higherLevel(int currentLevel, int expectLevel) {
        // Compares codec levels, not raw values. higherLevel(5, 6) returns 5 because
        // codecLevel(5)=10 beats codecLevel(6)=8. When the codec levels are equal, expectLevel is
        // returned.
        return codecLevel(currentLevel) > codecLevel(expectLevel) ? currentLevel : expectLevel;
    }

    public static boolean isCapTexture(int width, int height, int level) {
        return encoderPolicy.isCapTexture(width, height, level);
    }

    public static int acquireSession(int sendAndRecv, int receive, int role) {
        // Returns a positive id, or -1 when the configured cap is already reached. Only ids
        // returned here should be passed to releaseSession.
        return sessionLimiter.acquire(sendAndRecv, receive, role);
    }

    public static void releaseSession(int id) {
        sessionLimiter.release(id);
    }

    /**
     * 编码策略： POLICY_CAP_TEX_ENC_HW_H264_TEX 摄像头采集纹理，编码纹理，编码HW_H264
     * * POLICY_CAP_BUF_ENC_HW_H264_BUF 摄像头采集Byte，编码byte，编码HW_H264
     * * POLICY_CAP_BUF_ENC_SW_H264_BUF 摄像头采集Byte，编码byte，编码SW_H264
     * 策略配置，为分辨率和行为直接的映射表，为field的对象{@link EncoderPolicyLevel} 可添加
     */
    private static class EncoderPolicy {
        private EncoderPolicyTable table;
        /**
         * Builds the default spec "1080P=16,720P=16,480P=2,LOW=2". 720P and 1080P capture and
         * encode textures on hardware H264; 480P and LOW use software buffers.
         */
        private static final String policySpec = String.format(Locale.CHINESE, "%s=%d,%s=%d,%s=%d,%s=%d",
                "1080P", EncoderPolicyLevel.POLICY_CAP_TEX_ENC_HW_H264_TEX.getPolicy(),
                "720P", EncoderPolicyLevel.POLICY_CAP_TEX_ENC_HW_H264_TEX.getPolicy(),
                "480P", EncoderPolicyLevel.POLICY_CAP_BUF_ENC_SW_H264_BUF.getPolicy(),
                "LOW", EncoderPolicyLevel.POLICY_CAP_BUF_ENC_SW_H264_BUF.getPolicy());

        EncoderPolicy() {
            table = new EncoderPolicyTable();
        }

        void load() {
            /* override with config  */
            String src = ConfigStore.getOrDefault(ConfigKey.VIDEO_ENCODER_POLICY, policySpec);
            // The config string, when present, replaces the default string completely. Keys
            // missing from the chosen string later read as POLICY_NOP, which means no hardware and
            // no texture capture.
            table.parseSpec(src);
        }

        HwCodecSetting create(Context context, int level, int width, int height, SenderManager.VideoType usage, boolean forceSoft) {
            // A non-empty configured encoder name wins, but only for High video. It bypasses the
            // table, forceSoft and the helper's enabled flag.
            if (SenderManager.VideoType.High == usage && ConfigStore.contains(ConfigKey.VIDEO_ENCODER_NAME)) {
                String enc = ConfigStore.get(ConfigKey.VIDEO_ENCODER_NAME);
                if (StringUtils.isNotEmpty(enc)) {
                    int codec =  CodecNameMapper.codecNameToType(enc);
                    return new HwCodecSetting(codec);
                }
            }

            HwDecType type =  pickEncType(context,width, height, usage);
            if (type == HwDecType.HW_H264_DISABLE) {
                // With no hardware type, forceSoft selects 5 and otherwise 1. Both TEX and BUF
                // become 4 with no type attached, so the encoder setting cannot tell texture from
                // buffer.
                return new HwCodecSetting(forceSoft ? 5 : 1);
            } else {
                return new HwCodecSetting(4);
            }
        }

        private HwDecType pickEncType(Context context, int width, int height, SenderManager.VideoType type) {
            HwDecType encType = HwDecType.HW_H264_DISABLE;

            // Enabling H264 in the helper here makes the enabled check at the end pass for this
            // override case.
            if (encodeOverride.get() && type == SenderManager.VideoType.High) {
                VideoHardwareEncoderHelper.enableH264();
                encType = HwDecType.HW_H264_BUF;
            } else {
                // Uses the same inclusive bounds as elsewhere; 1280x720 = 921600 falls in 720P. An
                // area above 1080*1920 matches no bucket and stays HW_H264_DISABLE.
                long area = width * height;
                if (area <= 320 * 480) { // 153600
                    encType = table.getEncType2("LOW");
                } else if (area <= 640 * 480) { // 307200
                    encType = table.getEncType2("480P");
                } else if (area <= 720 * 1280) { // 921600
                    encType = table.getEncType2("720P");
                } else if (area <= 1080 * 1920) { // 2073600
                    encType = table.getEncType2("1080P");
                }
            }

            // The helper's enabled flag is the last gate, so a disabled helper turns any table
            // result into HW_H264_DISABLE.
            return VideoHardwareEncoderHelper.isH264Enabled() ? encType : HwDecType.HW_H264_DISABLE;
        }

        private boolean isCapTexture(int width, int height, int level) {
            // Uses the same buckets as pickEncType but checks neither the override nor the
            // helper's enabled flag. It can report texture capture while encoder creation falls
            // back to software.
            long area = width * height;
            if (area <= 320 * 480) { // 153600
                return table.isCapTexture("LOW");
            }
            if (area <= 640 * 480) { // 307200
                return table.isCapTexture("480P");
            }
            if (area <= 720 * 1280) { // 921600
                return table.isCapTexture("720P");
            }
            if (area <= 1080 * 1920) { // 2073600
                return table.isCapTexture("1080P");
            }
            return false;
        }

        private enum EncoderPolicyLevel {
            /**
             * Each policy value carries the hardware type it yields and whether capture should
             * produce textures. Config integers are matched against the policy value.
             */
            POLICY_CAP_TEX_ENC_HW_H264_TEX(0x10, HwDecType.HW_H264_TEX, true), // 16
            POLICY_CAP_BUF_ENC_HW_H264_BUF(0x04, HwDecType.HW_H264_BUF, false),  // 4
            POLICY_CAP_BUF_ENC_SW_H264_BUF(0x02, HwDecType.HW_H264_DISABLE, false),  // 2
            /**
             * Used for unknown numbers, unparseable text and keys missing from the table.
             */
            POLICY_NOP(0x00, HwDecType.HW_H264_DISABLE, false);
            int policy;
            HwDecType encType;
            boolean capTex;

            EncoderPolicyLevel(int policy, HwDecType encType, boolean capTex) {
                this.policy = policy;
                this.encType = encType;
                this.capTex = capTex;
            }

            public int getPolicy() {
                return policy;
            }

            public HwDecType getEncType() {
                return encType;
            }

            public boolean isCapTex() {
                return capTex;
            }
        }

        private static class EncoderPolicyTable extends PolicyTable {

            @Override
            protected EncoderPolicyLevel parseValue(String val) {
                return parsePolicy(val);
            }

            protected EncoderPolicyLevel parsePolicy(String val) {
                try {
                    // Non-numeric text is caught and logged. It and numbers that match no policy,
                    // such as 8, both yield POLICY_NOP.
                    int value = Integer.parseInt(val);
                    for (EncoderPolicyLevel item : EncoderPolicyLevel.values()) {
                        if (item.getPolicy() == value) {
                            return item;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return EncoderPolicyLevel.POLICY_NOP;
            }

            HwDecType getEncType2(String key) {
                // The cast is needed because the table extends the raw PolicyTable type, so get
                // returns Object.
                EncoderPolicyLevel policy = (EncoderPolicyLevel) getEntries().get(key);
                if (policy == null) {
                    policy = EncoderPolicyLevel.POLICY_NOP;
                }
                return policy.getEncType();
            }

            boolean isCapTexture(String key) {
                EncoderPolicyLevel policy = (EncoderPolicyLevel) getEntries().get(key);
                if (policy == null) {
                    policy = EncoderPolicyLevel.POLICY_NOP;
                }
                return policy.isCapTex();
            }
        }
    }

    /**
     * 解码策略： POLICY_HW_H264_TEX HW_H264，纹理
     * * POLICY_HW_H264_BUF HW_H264，byte[]
     * * POLICY_SW 软解
     * 策略配置，为分辨率和行为直接的映射表，为field的对象{@link DecoderPolicyLevel} 可添加
     */
    private static class DecoderPolicy {
        private DecoderPolicyTable table;

        /**
         * Builds the default spec "1080P=16,720P=4,480P=2,LOW=2": texture decoding at 1080P,
         * buffer decoding at 720P and software below that.
         */
        private static final String policySpec = String.format(Locale.CHINESE, "%s=%d,%s=%d,%s=%d,%s=%d",
                "1080P", DecoderPolicyLevel.POLICY_HW_H264_TEX.getPolicy(),
                "720P", DecoderPolicyLevel.POLICY_HW_H264_BUF.getPolicy(),
                "480P", DecoderPolicyLevel.POLICY_SW.getPolicy(),
                "LOW", DecoderPolicyLevel.POLICY_SW.getPolicy());

        DecoderPolicy() {
            table = new DecoderPolicyTable();
        }

        void load() {
            /* override with config  */
            String src = ConfigStore.getOrDefault(ConfigKey.VIDEO_DECODER_POLICY, policySpec);
            table.parseSpec(src);
        }

        HwCodecSetting create(int level, int width, int height, boolean forceSoft) {
            // forceSoft returns 2 before the configured name, the override or the table are
            // consulted.
            if (forceSoft) {
                return new HwCodecSetting(2);
            }

            // Unlike the encoder, a configured decoder name applies to every stream, not just High
            // video.
            if (ConfigStore.contains(ConfigKey.VIDEO_DECODER_NAME)) {
                String dec = ConfigStore.get(ConfigKey.VIDEO_DECODER_NAME);
                if (StringUtils.isNotEmpty(dec)) {
                    int codec =  CodecNameMapper.codecNameToType(dec);
                    return new HwCodecSetting(codec);
                }
            }

            HwDecType type = pickDecType( width, height);
            if (type == HwDecType.HW_H264_DISABLE) {
                return new HwCodecSetting(2);
            } else {
                // Passes the chosen type along so the setting keeps the texture or buffer choice.
                return new HwCodecSetting(4, type);
            }
        }

        private HwDecType pickDecType( int width, int height) {
            HwDecType decType = HwDecType.HW_H264_DISABLE;
            if (!decodeOverride.get()) {
                // Uses the same inclusive buckets as the encoder; areas above 2073600 stay
                // disabled.
                long area = width * height;
                if (area <= 320 * 480) { // 153600
                    decType = table.getDecType2("LOW");
                } else if (area <= 640 * 480) { // 307200
                    decType = table.getDecType2("480P");
                } else if (area <= 720 * 1280) { // 921600
                    decType = table.getDecType2("720P");
                } else if (area <= 1080 * 1920) { // 2073600
                    decType = table.getDecType2("1080P");
                }
            } else {
                // Enables hardware H264 in the helper so the final enabled check keeps the buffer
                // type.
                VideoHardwareDecoderHelper.enableH264();
                decType = HwDecType.HW_H264_BUF;
            }
            return VideoHardwareDecoderHelper.isH264Enabled() ? decType : HwDecType.HW_H264_DISABLE;
        }


        private enum DecoderPolicyLevel {
            POLICY_HW_H264_TEX(0x10, HwDecType.HW_H264_TEX), // 16
            POLICY_HW_H264_BUF(0x04, HwDecType.HW_H264_BUF),  // 4
            POLICY_SW(0x02, HwDecType.HW_H264_DISABLE),  // 2
            POLICY_NOP(0x00, HwDecType.HW_H264_DISABLE);
            int policy;
            HwDecType decType;

            DecoderPolicyLevel(int policy, HwDecType decType) {
                this.policy = policy;
                this.decType = decType;
            }

            public int getPolicy() {
                return policy;
            }

            public HwDecType getDecType() {
                return decType;
            }

            public boolean isHwTex() {
                return decType == HwDecType.HW_H264_TEX;
            }

            public boolean isHwBuf() {
                return decType == HwDecType.HW_H264_BUF;
            }
        }

        private static class DecoderPolicyTable extends PolicyTable {

            @Override
            DecoderPolicyLevel parseValue(String val) {
                return parsePolicy(val);
            }

            HwDecType getDecType2(String key) {
                // A missing key falls back to POLICY_NOP, which gives HW_H264_DISABLE and so the
                // software setting 2.
                DecoderPolicyLevel policy = (DecoderPolicyLevel) getEntries().get(key);
                if (policy == null) {
                    policy = DecoderPolicyLevel.POLICY_NOP;
                }
                return policy.getDecType();
            }

            DecoderPolicyLevel parsePolicy(String val) {
                try {
                    // Bad or unmatched values become POLICY_NOP instead of throwing, as in the
                    // encoder table.
                    int value = Integer.parseInt(val);
                    for (DecoderPolicyLevel item : DecoderPolicyLevel.values()) {
                        if (item.getPolicy() == value) {
                            return item;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return DecoderPolicyLevel.POLICY_NOP;
            }
        }
    }

    /**
     * Parses "KEY=VALUE,KEY=VALUE" specs into a map; each subclass turns a value string into its
     * own policy enum.
     */
    private abstract static class PolicyTable<T> {
        private Map<String, T> entries;

        PolicyTable() {
            entries = new HashMap<>();
        }

        /**
         * An empty spec leaves the map untouched, and entries are never cleared, so a second parse
         * adds to the first. Segments without exactly one '=' are skipped. A repeated key keeps
         * its last value, so "LOW=2,LOW=16" stores 16. Nothing is trimmed: " LOW=2" is stored
         * under " LOW", and "LOW=2 " gives POLICY_NOP.
         */
        void parseSpec(String spec) {
            if (TextUtils.isEmpty(spec)) {
                return;
            }

            String[] segments = spec.split(",");
            for (String segment : segments) {
                if (TextUtils.isEmpty(segment)) {
                    continue;
                }

                String[] fields = segment.split("=");
                if (fields.length == 2) {
                    entries.put(fields[0], parseValue(fields[1]));
                }
            }
        }

        abstract T parseValue(String val);

        Map<String, T> getEntries() {
            return entries;
        }
    }

    /**
     * The shared result of the encoder and decoder picks: hardware with byte buffers, hardware
     * with textures, or no hardware.
     */
    public enum HwDecType {
        HW_H264_BUF,
        HW_H264_TEX,
        HW_H264_DISABLE
    }

    private static class SessionLimiter {
        /**
         * Guarded by the synchronized acquire and release methods.
         */
        private Set<Integer> ids;
        private AtomicInteger nextId;
        private int maxSessions;

        SessionLimiter() {
            nextId = new AtomicInteger(0);
            ids = new HashSet<>();
            // Unbounded until the first acquire reads the cap from config.
            maxSessions = Integer.MAX_VALUE;
        }

        synchronized int acquire(int value, int method, int usage) {
            // The cap is read again on every acquire. Lowering it blocks new sessions but keeps
            // existing ids; with 3 held and a cap of 2, acquire returns -1 until two are released.
            maxSessions = ConfigStore.getOrDefault(ConfigKey.VIDEO_MAX_CODEC_SESSIONS, Integer.MAX_VALUE);
            if (ids.size() < maxSessions) {
                // Ids start at 1 and only grow, so -1 is never a valid id.
                int id =  nextId.incrementAndGet();
                ids.add(id);
                return id;
            }
            return -1;
        }

        synchronized void release(int id) {
            // Releasing an unknown or already released id leaves the set unchanged.
            ids.remove(id);
        }
    }
}
