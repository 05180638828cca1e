/*
 * Connects to the robot at the address given on the command line, prints its connection, speech,
 * recognition, button, environment and face events, and prints its name, version, state, pose,
 * battery and language. It then speaks the given text, or a fixed Japanese greeting by default,
 * and turns the neck after the speech finishes. Reading standard input keeps main running until
 * input ends, so events keep printing meanwhile.
 */
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.List;

import sbs.util.robohon.remote.CancelReason;
import sbs.util.robohon.remote.EnvironmentEventCallbackAdapter;
import sbs.util.robohon.remote.FaceDetectionListener;
import sbs.util.robohon.remote.FaceRectF;
import sbs.util.robohon.remote.Robohon;
import sbs.util.robohon.remote.RobohonCallback;
import sbs.util.robohon.remote.Servo;
import sbs.util.robohon.remote.VoiceRecognition;

/**
 * Connects to the robot at the address on the command line, prints its status, speaks a text,
 * moves its neck, and prints its events until standard input ends.
 * Usage: java -cp target/classes example.RobohonExample ADDRESS [TEXT]
 */
public class RobohonExample {
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: RobohonExample ADDRESS [TEXT]");
            System.exit(2);
        }
        // The second argument, if present, replaces the default text; any further arguments are
        // not read.
        String text = args.length > 1 ? args[1] : "こんにちは";

        Robohon robohon;
        try {
            // Each callback only prints its event; the constructor opens the connection, so an
            // address that cannot be reached ends up in the catch below.
            robohon = new Robohon(InetAddress.getByName(args[0]), new RobohonCallback() {
                public void onConnect(Robohon robohon) { System.out.println("connected"); }
                public void onDisconnect() { System.out.println("disconnected"); }
                public void onHomeDown() { System.out.println("home button"); }
                public void onSpeakComplete() { System.out.println("speak complete"); }
                public void onCancel(CancelReason reason) { System.out.println("cancel: " + reason); }
                public void onReject() { System.out.println("reject"); }
                public void onRecognize(VoiceRecognition result) { System.out.println("recognize: " + result); }
            });
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // exit does not return, but the compiler does not know that, so the return is needed
            // for robohon to count as definitely assigned below.
            return;
        }
        robohon.setEnvironmentEventCallback(new EnvironmentEventCallbackAdapter() {
            public void onShake() { System.out.println("shake"); }
            public void onUpsideDown() { System.out.println("upside down"); }
            public void onChargeStart() { System.out.println("charge start"); }
            public void onLowBatt() { System.out.println("low battery"); }
        });
        robohon.setFaceDetectionListener(new FaceDetectionListener() {
            public void onFaceDetection(List<FaceRectF> faceList) {
                // getNearbyFace gives null for an empty list, so only the count is printed then.
                FaceRectF face = FaceRectF.getNearbyFace(faceList);
                System.out.println(faceList.size() + " face(s)"
                        + (face == null ? "" : ", nearest at " + face.distanceH + "/" + face.distanceV));
            }
        });

        // getVersion yields three numbers; for example, a version name of "2.3.4-beta" gives 2, 3
        // and 4.
        int[] version = robohon.getVersion();
        System.out.println("name: " + robohon.getName());
        System.out.println("version: " + version[0] + "." + version[1] + "." + version[2]);
        System.out.println("state: " + robohon.getState() + ", pose: " + robohon.getPose());
        System.out.println("battery: " + robohon.getBatteryLevel() + "%");
        System.out.println("system language: " + robohon.getSystemLanguage());

        robohon.speak(text);
        // Waiting for the speech to finish first keeps the neck from moving while the robot is
        // still speaking.
        robohon.waitForSpeechToFinish();
        // The result is a ServoState, such as OK, and the position read back afterwards shows
        // where the neck now is.
        System.out.println("neck: " + robohon.setServoPosition(Servo.SERVO_NECK, 30, 500)
                + ", now at " + robohon.getServoPosition(Servo.SERVO_NECK));

        System.out.println("printing events until input ends");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Input lines are thrown away; the loop only blocks main so that callbacks can go on
        // printing until end of input.
        while (in.readLine() != null) {
        }
    }
}
