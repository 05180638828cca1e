/*
 * Robot poses, each mapped to a lowercase string value, with a reverse lookup from that string.
 */
package sbs.util.robohon.remote;

public enum Pose {
    Stand("stand"),
    HandStand("hand_stand"),
    Sit("sit"),
    HandSit("hand_sit"),
    Mobile("mobile"),
    HandMobile("hand_mobile"),
    Back("back"),
    Belly("belly")
            ,
    HandPhone("hand_phone"),
    Projector("projector"),
    Cradle("cradle"),
    Immobile("immobile")
    ;


    private String value;

    Pose(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches exactly and case-sensitively, so "Stand" finds nothing and returns null; null input
     * also returns null.
     */
    public static Pose lookup(String value){
        for (Pose pose:Pose.values()){
            if(pose.value.equals(value))return pose;
        }
        return null;
    }
}
