/*
 * Plain data holder for one store: title, address, map position and contact details. Nested types
 * hold the opening-time rows, typed contact numbers and departments with their own contacts. All
 * fields are public and are filled from outside.
 */
package si.dratatia.stores;

/**
 * POJO model of a store, as read from the stores JSON.
 */
public class Store
{
    public static class OpeningTime
    {
        public String days;
        public String hours;
    }

    public static class Contact
    {
        public String type;
        public String number;
    }

    public static class Department
    {
        public String title;
        public String subtitle;
        public Contact[] contacts;
        public String phone;
        public String email;
    }

    public String title;
    public String address;
    public OpeningTime[] openingTimes;
    public Contact[] contacts;
    public String phone;
    public String email;
    public double latitude;
    public double longitude;
    public Department[] departments;
}
