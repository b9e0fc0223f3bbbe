/*
 * Builds Person, Message, RequestMessage and PersonSafetyStatus from lenient org.json literals,
 * which allow unquoted keys and single quotes, and checks the values they derive. Each object is
 * then sent through an Android Parcel with assertSurvivesParcel, which compares the fields by
 * reflection. Robolectric supplies the Parcel.
 */
package com.ixvoza.locate.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Person, Message, RequestMessage and PersonSafetyStatus: the JSON forms they read and their Parcelable round trips. */
@RunWith(RobolectricTestRunner.class)
public class PojosTest {

    /**
     * A fragment spliced into both Person and PersonSafetyStatus literals, so both parse the same
     * nested location object.
     */
    private static final String LOCATION = "location:{address:'Kadıköy',latitude:40.99,longitude:29.02,radius:12,timestamp:1700000000000}";

    /** Asset from the "asset" extension, groups from an array, one number or nothing; all but groups survive a parcel. */
    @Test
    public void personReadsItsJsonFormsAndSurvivesAParcel() throws Exception {
        // The "color" extension is false and "asset" is true, so isAsset must pick the extension
        // by its key, not take the first one.
        Person p = new Person(new JSONObject("{userID:'6',name:'Service',surname:'Van',msisdn:'905325555555',email:'v@x',sendMessages:true,"
                + "hasPendingRequest:true,groups:[4,7],extensions:[{key:'color',value:false},{key:'asset',value:true}]," + LOCATION + "}"));
        assertTrue(p.isAsset());
        assertEquals(Arrays.asList(4L, 7L), p.getGroupIDs());
        p.setChecked(true);
        // checked is set to a non-default value first, so the round trip proves it really travels
        // in the parcel.
        assertSurvivesParcel(p, Person.CREATOR, "groupIDs");

        // One number becomes a one-element list. A missing key gives [-1] (next lines) rather than
        // an empty list.
        assertEquals(Collections.singletonList(12L), new Person(new JSONObject("{groups:12}")).getGroupIDs());
        Person bare = new Person(new JSONObject("{}"));
        assertEquals(Collections.singletonList(-1L), bare.getGroupIDs());
        assertFalse(bare.isAsset() || bare.isLocationAvaible());
    }

    /** Every field of a message, a request message and a safety status comes back from a parcel as it went in. */
    @Test
    public void messagesAndSafetyStatusSurviveAParcel() throws Exception {
        String message = "{id:11,subject:'S',content:'C',userFrom:2,userFromName:'F',userTo:1,userToName:'T',sendTime:1700000000000,read:true,detailRefenceId:1003}";
        assertSurvivesParcel(new Message(new JSONObject(message)), Message.CREATOR);
        // The same JSON as the message; RequestMessage must also read detailRefenceId, spelled as
        // the code spells it.
        RequestMessage request = new RequestMessage(new JSONObject(message));
        assertEquals(1003, request.getDetailRefenceId());
        assertSurvivesParcel(request, RequestMessage.CREATOR);

        PersonSafetyStatus status = new PersonSafetyStatus(new JSONObject("{userID:'3',name:'Zeynep',surname:'Çelik',msisdn:'905323333333',"
                + "safetyStatus:2,safetyUpdateTimestamp:1600000000000," + LOCATION + "}"));
        assertTrue(status.isLocationAvaible());
        // getAddress joins the timestamp text, a newline and the location's address.
        assertEquals(status.getTimestampString() + "\nKadıköy", status.getAddress());
        status.setSelected(true);
        assertSurvivesParcel(status, PersonSafetyStatus.CREATOR);
    }

    /**
     * Names in notParcelled are left out of the field check.
     */
    private static <T extends Parcelable> void assertSurvivesParcel(T object, Parcelable.Creator<T> creator, String... notParcelled) throws Exception {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T back = creator.createFromParcel(parcel);
        // Zero bytes left means createFromParcel read exactly what writeToParcel wrote; a missing
        // or extra read shifts this count.
        assertEquals(0, parcel.dataAvail());
        // Only fields declared on the concrete class are compared, not inherited ones. Each pair
        // is compared with equals, so boxed values and strings compare by value.
        for (Field f : object.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Arrays.asList(notParcelled).contains(f.getName())) continue;
            f.setAccessible(true);
            assertEquals(f.getName(), f.get(object), f.get(back));
        }
    }
}
