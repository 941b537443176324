/*
 * Lets the user pick one seat of the checked-out order in a modal. The constructor asks the
 * service for that order's seat info and builds a square grid of seat buttons. An unpaid seat's
 * button stores its number through submit and closes the view, and show returns whatever seat was
 * stored by the time Modal.show returns.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.Log;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.SeatInfo;

import java.util.ArrayList;

public class SplitBySeats extends Container {
    
    /**
     * Null until a seat button is pressed, so show yields null when the modal closes without a
     * choice.
     */
    private Integer seat;
    
    private SplitBySeats() {
        super(new BorderLayout());
        
        Container container = new Container();
        
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/seatInfo");
            if(response.getMappable() instanceof SeatInfo) {
                ArrayList<SeatInfo> seatInfo = new ArrayList(response.getMappables());
                // Rows and columns are both the ceiling of the square root of the seat count, so
                // every seat fits; for example, 5 seats give a 3 by 3 grid.
                int sqrt = (int)Math.ceil(Math.sqrt(seatInfo.size()));
                container.setLayout(new GridLayout(sqrt, sqrt));
                for(SeatInfo si : seatInfo) {
                    SelnotoButton bt = new SelnotoButton.Builder()
                        .setText(Integer.toString(si.getSeat()))
                        .setFont(Utilities.font(Configuration.getLargeFontSize()))
                        .build();
                    // Paid seats stay visible but are disabled, so they cannot be chosen.
                    if(si.isPaid()) {
                        bt.setEnabled(false);
                    } else {
                        bt.addActionListener(e -> submit(si.getSeat()));
                    }
                    container.add(bt);
                }
            }
        } catch (Exception ex) {
            // A failure in the request or while building is only logged, and the view still opens
            // with whatever buttons were added.
            Log.e(ex);
        }
        
        add(BorderLayout.CENTER, container);
    }

    private void submit(int seat) {
        this.seat = seat;
        Utilities.close(this);
    }

    private Integer getSeat() {
        return seat;
    }

    public static Integer show() {
        
        SplitBySeats sbs = new SplitBySeats();
        new Modal(Selnoto.getResourceBundle().getString("SPLIT_BY_SEATS"), sbs).show();

        return sbs.getSeat();
    }
}
