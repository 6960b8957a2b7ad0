/*
 * Timer task that passes each tick to SampleMIDlet.update and keeps the device backlight on at
 * intervals.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

import sample.SampleMIDlet;

public class GameTicker extends TimerTask {
    public byte counter;
    public SampleMIDlet midlet;

    public GameTicker(SampleMIDlet midlet) {
        this.midlet = midlet;
    }

    public void run() {

        // Exceptions are caught so that a failing update does not end the timer thread.
        try {
            counter++;
            // Keep the backlight on every few ticks.
            if (counter > 30) {
                try {
                    DeviceControl.setLights(0, 100);
                } catch (Exception _ex) {
                }
                counter = 0;
            }
            midlet.update();
            Thread.sleep(20L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
