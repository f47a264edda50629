// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.server.communicationengine.data;

import java.util.List;

/** The state of a channel as the host's monitor shows it. */
public class AdapterState {
    private int adapterState;
    private String lastError;
    private List<String[]> detailInfo;

    public int getAdapterState() {
        return adapterState;
    }

    public void setAdapterState(int adapterState) {
        this.adapterState = adapterState;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public List<String[]> getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(List<String[]> detailInfo) {
        this.detailInfo = detailInfo;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(adapterState == 1 ? "running" : "stopped");
        for (String[] detail : detailInfo) {
            text.append(", ").append(String.join(" ", detail));
        }
        return lastError == null ? text.toString() : text + ", last error: " + lastError;
    }
}
