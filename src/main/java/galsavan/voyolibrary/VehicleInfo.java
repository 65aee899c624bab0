/*
 * Holds one vehicle's identity (VIN, make, model, year, name, id) and eight image slots. The list
 * constructor decodes a flat list of ints: text fields are read with ParseHelper, and make and
 * model ids are looked up in the DeviceDatabase. It then starts downloading the eight images
 * through ImageClient, with this object as the callback. Images can arrive later through
 * imageReceived, so listeners are notified once after parsing and again for each image placed.
 */
package galsavan.voyolibrary;

import galsavan.voyolibrary.Enumerations.VoyoError;
import android.graphics.Bitmap;

import app.database.DeviceDatabase;
import app.database.ImageClient;

import java.util.List;

import galsavan.voyolibrary.Enumerations.DoorConfiguration;
import galsavan.voyolibrary.Server.ParseHelper;

public class VehicleInfo extends VoyoNotifier<VehicleInfo, VoyoError>
        implements ImageServiceCallback {
    /**
     * Parallel to imageIds: slot i holds the image whose id is imageIds[i]. Slots 0 to 7 are
     * returned by the eight image getters, in order from the OBD port image to the post-SS image.
     */
    public final Bitmap[] images = new Bitmap[8];
    public final int[] imageIds = new int[8];

    public final VoyoDevice device; // may be null
    public String name; // "2010 Mazda Speed3"
    public String vin; // VIN = 17 chars string
    public String make; // "Mazda"
    public String model; // "Speed3"
    public int vehicleId;
    public int year; // 2010
    public DoorConfiguration doorConfiguration;

    public VehicleInfo(VoyoDevice device) {
        this.device = device;
    }

    /**
     * name is year plus model and leaves out make; year 2010 and model "X" give "2010 X". vin,
     * vehicleId and the images stay unset.
     */
    public VehicleInfo(String make, String model, int year) {
        this.device = null;
        this.make = make;
        this.model = model;
        this.year = year;
        this.name = year + " " + this.model;
    }

    public VehicleInfo(List<Integer> rawVehicleInfo) {
        this.device = null;
        parseVehicleData(rawVehicleInfo);
    }

    /**
     * Index 0 gives the start of the name. Each ParseHelper call takes a start index and a count:
     * VIN at 1 (17), make id at 18 (2), model id at 20 (4), year at 24 (2), eight image ids at 26
     * to 57 (4 each), vehicleId at 58 (4). The name length is at 62. The list must reach at least
     * index 62 and cover the name's range.
     */
    public void parseVehicleData(List<Integer> rawVehicleInfo) {
        int vehicleNameOffset = rawVehicleInfo.get(0);
        vin = ParseHelper.multChar(1, 17, rawVehicleInfo);
        DeviceDatabase db = DeviceDatabase.getInstance();
        make = db.getMakeById(ParseHelper.multInt(18, 2, rawVehicleInfo));
        model = db.getModelById(ParseHelper.multInt(20, 4, rawVehicleInfo));
        year = ParseHelper.multInt(24, 2, rawVehicleInfo);

        requestImage(0, ParseHelper.multInt(26, 4, rawVehicleInfo));
        requestImage(1, ParseHelper.multInt(30, 4, rawVehicleInfo));
        requestImage(2, ParseHelper.multInt(34, 4, rawVehicleInfo));
        requestImage(3, ParseHelper.multInt(38, 4, rawVehicleInfo));
        requestImage(4, ParseHelper.multInt(42, 4, rawVehicleInfo));
        requestImage(5, ParseHelper.multInt(46, 4, rawVehicleInfo));
        requestImage(6, ParseHelper.multInt(50, 4, rawVehicleInfo));
        requestImage(7, ParseHelper.multInt(54, 4, rawVehicleInfo));

        vehicleId = ParseHelper.multInt(58, 4, rawVehicleInfo);
        name = ParseHelper.multChar(vehicleNameOffset, rawVehicleInfo.get(62), rawVehicleInfo);

        // Sent once the text fields are set and all eight downloads have started; images that
        // arrive later each trigger their own notification.
        notifyMeta(VoyoError.SUCCESS);
    }

    /**
     * Copies only make, model, year and name; vin, vehicleId, images and device are left as they
     * were.
     */
    public void copyFrom(VehicleInfo vehicleInfoSrc) {
        this.make = vehicleInfoSrc.make;
        this.model = vehicleInfoSrc.model;
        this.year = vehicleInfoSrc.year;
        this.name = vehicleInfoSrc.name;
        this.notifyMeta(VoyoError.SUCCESS);
    }

    public VoyoDevice getVoyoDevice() {
        return device;
    }

    /**
     * True only when all eight slots are non-null.
     */
    public synchronized boolean allImagesLoaded() {
        for (Bitmap image : images) {
            if (image == null) {
                return false;
            }
        }
        return true;
    }

    public int getId() {
        return vehicleId;
    }

    public Bitmap getObdPortImage() {
        return images[0];
    }

    public Bitmap getFuseBoxImage() {
        return images[1];
    }

    public Bitmap getPreImmobilizerImage() {
        return images[2];
    }

    public Bitmap getPostImmobilizerImage() {
        return images[3];
    }

    public Bitmap getPreSAPImage() {
        return images[4];
    }

    public Bitmap getPostSAPImage() {
        return images[5];
    }

    public Bitmap getPreSSImage() {
        return images[6];
    }

    public Bitmap getPostSSImage() {
        return images[7];
    }

    public DoorConfiguration getDoorConfiguration() {
        return doorConfiguration;
    }

    /**
     * The id is recorded before the download starts, so imageReceived can find the slot even if
     * the callback comes back during startDownload. The slot then holds whatever startDownload
     * returns until imageReceived overwrites it.
     */
    public void requestImage(int index, int imageId) {
        imageIds[index] = imageId;
        images[index] = ImageClient.startDownload(imageId, this);
    }

    /**
     * Every slot with a matching id is filled, and listeners are notified once per match, so an id
     * shared by two slots fills both and notifies twice. An id matching no slot is ignored.
     */
    @Override
    public void imageReceived(int imageID, Bitmap image) {
        for (int i=0; i<8; i++) {
            if (imageID == imageIds[i]) {
                images[i] = image;
                notifyMeta(VoyoError.SUCCESS);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public int getYear() {
        return year;
    }

    public String getVIN() {
        return vin;
    }
}
