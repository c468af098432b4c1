// Stand-in for the Zendesk core SDK's user identity (the SDK is not served by the registry).
package zendesk.core;

public interface Identity {
}
