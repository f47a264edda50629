// Stand-in for the host platform's API, not the plug-in's code.
package emds.util.type;

/** A parameter of a channel's interface: name, type, direction, whether required, description. */
public class Parameter implements Cloneable {
    public enum UsagePattern {
        INPUT,
        OUTPUT
    }

    private final String name;
    private final Object type;
    private UsagePattern usagePattern;
    private boolean required;
    private String description;

    public Parameter(String name, Object type, UsagePattern usagePattern) {
        this(name, type, usagePattern, false, null);
    }

    public Parameter(String name, Object type, UsagePattern usagePattern, boolean required, String description) {
        this.name = name;
        this.type = type;
        this.usagePattern = usagePattern;
        this.required = required;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public Object getType() {
        return type;
    }

    public UsagePattern getUsagePattern() {
        return usagePattern;
    }

    public void setUsagePattern(UsagePattern usagePattern) {
        this.usagePattern = usagePattern;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Parameter clone() {
        try {
            return (Parameter) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name + " (" + usagePattern + ")";
    }
}
