// Stand-in for the AI library's constants (com.zoho.platformai.ai.constants.PlatformAIConstants).
package com.zoho.platformai.ai.constants;

public class PlatformAIConstants {
    public enum ModelType { CHAT }
}
