/*
 * Checks a trip's start place before the trip is requested. When the start is neither a point of
 * interest nor has a street number, a dialog asks for the number. Otherwise both places go
 * straight to the command fragment. The dialog's callback stores the entered number on the start
 * place and then makes the same request, so both paths end in one request once the start has a
 * number.
 */
package fr.calnofen.allexi.components;

import fr.calnofen.allexi.main.CommandFragment;
import fr.calnofen.allexi.model.PlaceModel;

public class TripPreCheck {

    private final CommandFragment commandFragment;

    private final PlaceModel placeStart;

    private final PlaceModel placeEnd;

    private boolean isThereADestination = false;

    public TripPreCheck(CommandFragment commandFragment, PlaceModel start, PlaceModel end) {
        this.commandFragment = commandFragment;
        this.isThereADestination = true;
        this.placeStart = start;
        this.placeEnd = end;
        this.search();
    }

    private void search()
    {
        // The callback field's initializer runs before the constructor body, so it is already set
        // when search builds the dialog here.
        MorePrecisionDialog dialog = new MorePrecisionDialog(this.commandFragment, this.placeStart.getLatitude(), this.placeStart.getLongitude(), morePrecision);

        if(!this.placeStart.isPOI() && (this.placeStart.getNumber() == null || this.placeStart.getNumber().isBlank()))
            dialog.show();
        else
            this.post(this.isThereADestination);
    }

    private void post(boolean isThereADestination)
    {
        if(isThereADestination)
            commandFragment.resquestTrip(this.placeStart, this.placeEnd);
        else
            commandFragment.errorHappend();
    }

    //Callback of the street number dialog
    private final MorePrecisionDialog.MorePrecisionInterface morePrecision = new MorePrecisionDialog.MorePrecisionInterface()
    {
        @Override
        public void onFinish(PlaceModel place, String number)
        {
            if(place == null && number == null)
                commandFragment.errorHappend();

            if(number != null) {
                placeStart.setNumber(number);
                post(isThereADestination);
            }
        }
    };
}
