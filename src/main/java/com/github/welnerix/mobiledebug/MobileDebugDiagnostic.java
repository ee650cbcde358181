/*
 * Builds a multi-line diagnostic text from error, status and match maps and masks credentials in
 * it. format appends labelled fields, an optional match section, details and a hint for the
 * join-mismatch code. Every field is masked on its own, and the whole text passes through safeText
 * again.
 */
package com.github.welnerix.mobiledebug;

import java.util.Map;

public final class MobileDebugDiagnostic {
    /**
     * Null gives an empty string. Text is capped at 16000 characters before masking. For example,
     * Authorization: Bearer abc keeps Authorization: and replaces Bearer abc with the hidden
     * marker. The other patterns hide values after device_token, access_token or pairing_code, and
     * after the query parameters token, key or code.
     */
    public static String safeText(String text) {
        if (text == null) {
            return "";
        }
        String result = text.length() <= 16000 ? text
            : text.substring(0, 16000) + "\n[已截断]";
        return result
            .replaceAll("(?i)(authorization\\s*[:=]\\s*)(?:Bearer\\s+)?[^\\s,]+", "$1[已隐藏]")
            .replaceAll("(?i)((?:device_token|access_token|pairing_code)\\s*[=:]\\s*\\\"?)[^\\s,\\\"]+", "$1[已隐藏]")
            .replaceAll("(?i)([?&](?:token|key|code)=)[^&\\s]+", "$1[已隐藏]");
    }

    public static String format(Map<String, Object> error, Map<String, Object> status,
        Map<String, Object> match) {
        // An empty code or stage falls back to default text, while other missing fields print as
        // empty.
        String code = field(error, "code");
        String stage = field(error, "stage");
        StringBuilder text = new StringBuilder()
            .append("手机调试未能继续\n")
            .append("阶段：").append(stage.isEmpty() ? "启动 / 等待接入" : stage).append('\n')
            .append("错误码：").append(code.isEmpty() ? "mobile_debug_failed" : code).append('\n')
            .append("原因：").append(field(error, "message")).append('\n')
            .append("项目：").append(field(status, "project_id")).append('\n');
        if (match != null) {
            text.append("游戏局：").append(field(match, "game_session_id")).append('\n')
                .append("分配用户 / 槽位：")
                .append(field(match, "user_id")).append(" / ")
                .append(field(match, "slot_id")).append('\n');
        }
        text.append("本次运行：").append(field(status, "run_id")).append('\n');
        String details = field(error, "details");
        if (!details.isEmpty()) {
            text.append("\n详细错误 / 日志：\n").append(details).append('\n');
        }
        if ("mobile_debug_join_mismatch".equals(code)) {
            text.append("\n请核对电脑编辑器版本与本次冻结的玩家配置，更新后由作者重新开局并绑定手机。\n");
        }
        text.append("\n可复制诊断信息反馈，或返回入口；返回不会自动创建新游戏局。");
        return safeText(text.toString());
    }

    /**
     * Only String or Number values are printed, each masked; a null map, a missing key or any
     * other type gives an empty string.
     */
    private static String field(Map<String, Object> source, String name) {
        if (source == null) {
            return "";
        }
        Object value = source.get(name);
        return (value instanceof String || value instanceof Number)
            ? safeText(String.valueOf(value)) : "";
    }
}
