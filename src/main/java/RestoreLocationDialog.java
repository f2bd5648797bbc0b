/** Where a restore goes; only the original location is offered as a choice. */
public class RestoreLocationDialog {

    public enum Choice { ORIGINAL_LOCATION }
}
