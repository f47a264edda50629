// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.server.communicationengine.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Details of a channel's state: category, name and value. */
public class AdapterDetailList {
    private final List<String[]> data = new ArrayList<String[]>();

    public void addAdapterDetail(String category, String name, Date value) {
        data.add(new String[] {category, name, String.valueOf(value)});
    }

    public List<String[]> getData() {
        return data;
    }
}
