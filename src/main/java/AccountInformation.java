import java.util.List;

/**
 * The account's devices, as the server sends them.
 */
public class AccountInformation {

    private List<DeviceInformation> devices;

    public List<DeviceInformation> getDevices() {
        return devices;
    }

    public static class DeviceInformation {

        private String name;
        /**
         * The number of files stored.
         */
        private long details;

        public String getName() {
            return name;
        }

        public long getDetails() {
            return details;
        }
    }
}
