package command;

import android.widget.Toast;

import java.util.Arrays;

/** Shows an "IR--code" segment's code to the user, when MyAV.irMode is 2. */
class ShowIrRunnable implements Runnable {

    private final CommandThread thread;
    private final String[] irData;

    ShowIrRunnable(CommandThread thread, String[] irData) {
        this.thread = thread;
        this.irData = irData;
    }

    @Override
    public void run() {
        String code = String.join("--", Arrays.copyOfRange(irData, 1, irData.length));
        Toast.makeText(thread.activity, code, Toast.LENGTH_LONG).show();
    }
}
