/*
 * Integer ids for the robot's individual servos, one per joint of the legs, feet, head, neck,
 * shoulders and arms, numbered 1 through 13 with no gaps or repeats.
 */
package sbs.util.robohon.remote;

/**
 * Holds only static constants and no instance state, so code refers to the ids directly rather
 * than creating instances.
 */
public class Servo {
    /**
     * 右足　上
     */
    public static final int SERVO_LEG_TOP_RIGHT = 1;
    /**
     * 右足　下
     */
    public static final int SERVO_LEG_BOTTOM_RIGHT = 2;
    /**
     * 右足　足裏
     */
    public static final int SERVO_FOOT_RIGHT = 3;
    /**
     * 頭左
     */
    public static final int SERVO_HEAD_LEFT = 4;
    /**
     * 頭右
     */
    public static final int SERVO_HEAD_RIGHT = 5;
    /**
     * 左肩
     */
    public static final int SERVO_SHOULDER_LEFT = 6;
    /**
     * 右腕
     */
    public static final int SERVO_ARM_RIGHT = 7;
    /**
     * 首
     */
    public static final int SERVO_NECK = 8;
    /**
     * 右肩
     */
    public static final int SERVO_SHOULDER_RIGHT = 9;
    /**
     * 左腕
     */
    public static final int SERVO_ARM_LEFT = 10;
    /**
     * 左足　上
     */
    public static final int SERVO_LEG_TOP_LEFT = 11;
    /**
     * 左足　下
     */
    public static final int SERVO_LEG_BOTTOM_LEFT = 12;
    /**
     * 左足　足裏
     */
    public static final int SERVO_FOOT_LEFT = 13;
}
