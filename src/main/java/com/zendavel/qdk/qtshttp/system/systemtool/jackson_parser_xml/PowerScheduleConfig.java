/*
 * Maps a power schedule XML reply onto plain field-bound objects with Jackson. The root holds a
 * Func, whose OwnContent carries power settings and a GetScheduleboot block listing schedule
 * entries. Mapping goes by fields alone, because getters and setters are hidden from detection.
 * Each Entry can also be passed between Android components as a Parcelable.
 * PowerScheduleEntryDeserializer builds an Entry from a tree node leniently and fills a blank name
 * from the action number.
 */
package com.zendavel.qdk.qtshttp.system.systemtool.jackson_parser_xml;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.io.IOException;
import java.util.List;

/**
 * Fields of any visibility are bound and getters and setters are ignored, so renaming a field
 * changes the XML name it matches.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PowerScheduleConfig {
    public String authPassed;
    public Func func;
    public String sleepSupport;

    public static class Func {
        public String name;
        public OwnContent ownContent;

    }

    public static class OwnContent {
        public String wakeOnLanSupport;
        public String EuP_Support;
        public String EuP_Enable;
        public String wakeOnLan;
        public String powerRecoverymode;
        public String timeInterval;
        public GetScheduleboot getScheduleboot;
    }

    public static class GetScheduleboot
    {
        public String ScheduleEnabled;
        public String ScheduleCount;
        public String PostponeScheduleEnabled;
        /**
         * Wrapping is off, so repeated Entry elements that sit directly inside this block collect
         * into the list, with no extra enclosing element expected.
         */
        @JacksonXmlElementWrapper(useWrapping = false)
        @JacksonXmlProperty(localName = "Entry")
        public List<Entry> Entry;
    }

    public static class Entry implements Parcelable {
        @JsonIgnore
        public static final Parcelable.Creator<Entry> CREATOR = new Parcelable.Creator<Entry>() {
            @Override
            public Entry createFromParcel(Parcel in) {
                return new Entry(in);
            }

            @Override
            public Entry[] newArray(int size) {
                return new Entry[size];
            }
        };
        public String ActionNumber;
        /**
         * Fields absent from the input keep these initial values. An entry with no ActionType or
         * DaySchedule reads as -1, and its date and time parts read as "0".
         */
        public int ActionType = -1;
        public int DaySchedule = -1;
        public String Enabled = "1";
        public String Name = "";
        public String Year = "0";
        public String Month = "0";
        public String Day = "0";
        public String Hour = "0";
        public String Min = "0";

        public Entry() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a
         * field needs the same change in both places, or values shift into the wrong fields.
         */
        @JsonIgnore
        protected Entry(Parcel in) {
            ActionNumber = in.readString();
            ActionType = in.readInt();
            DaySchedule = in.readInt();
            Enabled = in.readString();
            Name = in.readString();
            Year = in.readString();
            Month = in.readString();
            Day = in.readString();
            Hour = in.readString();
            Min = in.readString();
        }

        @Override
        @JsonIgnore
        public int describeContents() {
            return 0;
        }

        @Override
        @JsonIgnore
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(ActionNumber);
            dest.writeInt(ActionType);
            dest.writeInt(DaySchedule);
            dest.writeString(Enabled);
            dest.writeString(Name);
            dest.writeString(Year);
            dest.writeString(Month);
            dest.writeString(Day);
            dest.writeString(Hour);
            dest.writeString(Min);
        }
    }

    public static class PowerScheduleEntryDeserializer extends JsonDeserializer<Entry> {
        @Override
        public Entry deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JacksonException {
            // The whole element is read as a tree first, then bound by a separate mapper that
            // ignores unknown properties and matches names regardless of case, so an element such
            // as actiontype still fills ActionType.
            JsonNode node = jp.getCodec().readTree(jp);
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            Entry entry = objectMapper.convertValue(node, Entry.class);
            // Fall back to the action number when no name is given
            if (entry.Name == null || entry.Name.isEmpty()) {
                // Since Name starts as "", a missing Name element triggers this too: ActionNumber
                // "3" with no Name yields Name "3". If ActionNumber is also absent, Name ends up
                // null.
                entry.Name = entry.ActionNumber;
            }

            return entry;
        }

        public PowerScheduleEntryDeserializer() {
            super();
        }
    }
}
