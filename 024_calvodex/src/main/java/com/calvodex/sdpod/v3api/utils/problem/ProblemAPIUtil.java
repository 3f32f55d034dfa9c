package com.calvodex.sdpod.v3api.utils.problem;

public class ProblemAPIUtil {
}
