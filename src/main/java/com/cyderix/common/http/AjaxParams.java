/*
 * Collects request parameters as an ordered list of text or file entries, keeping duplicates.
 * getParamString serializes only the text entries as a urlencoded query. writeMultipart writes
 * every entry as a multipart/form-data part between boundary lines, streaming file entries from
 * disk. MarsHttp calls hasFiles to choose between the two encodings.
 */
package com.cyderix.common.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 请求参数 字符串和文件
 * 
 * <p>
 * 每一项都保留, 同名的多个文件 (例如多张 carImages) 都会上传.
 */
public class AjaxParams {

    private static final String ENCODING = "UTF-8";

    private static final String LINE_END = "\r\n";

    /**
     * 按放入顺序保存的参数 value 与 file 二者有一
     */
    private final List<Param> params = new ArrayList<Param>();

    private static class Param {
        String key;
        String value;
        File file;

        Param(String key, String value, File file) {
            this.key = key;
            this.value = value;
            this.file = file;
        }
    }

    public AjaxParams() {
    }

    public void put(String key, String value) {
        // A null key or value is ignored rather than stored.
        if (key != null && value != null) {
            params.add(new Param(key, value, null));
        }
    }

    public void put(String key, File file) throws FileNotFoundException {
        if (key == null || file == null) {
            return;
        }
        // The file is checked here, so a missing path or a directory throws at once rather than
        // during the upload.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        params.add(new Param(key, null, file));
    }

    /**
     * 是否有文件 有文件时以 multipart/form-data 上传
     */
    public boolean hasFiles() {
        for (Param p : params) {
            if (p.file != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 字符串参数 x-www-form-urlencoded 格式 (UTF-8) 例如 a=1&b=2
     */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Param p : params) {
                // File entries are left out, so for a request with files this string holds only
                // the text fields.
                if (p.file != null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Both the key and the value are encoded; for example, key "q" with value "a b&c"
                // becomes q=a+b%26c.
                sb.append(URLEncoder.encode(p.key, ENCODING)).append('=')
                        .append(URLEncoder.encode(p.value, ENCODING));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * 以 multipart/form-data 格式写出全部参数
     */
    public void writeMultipart(OutputStream out, String boundary) throws IOException {
        for (Param p : params) {
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append(LINE_END);
            // Keys and file names are written as they are inside the quotes, without escaping.
            head.append("Content-Disposition: form-data; name=\"").append(p.key).append('"');
            if (p.file != null) {
                // A file part closes the header line after the filename and is sent as
                // octet-stream bytes, while a text part declares UTF-8 plain text.
                head.append("; filename=\"").append(p.file.getName()).append('"').append(LINE_END);
                head.append("Content-Type: application/octet-stream").append(LINE_END);
            } else {
                head.append(LINE_END);
                head.append("Content-Type: text/plain; charset=").append(ENCODING).append(LINE_END);
            }
            // This blank line ends the part headers, and the content follows directly after it.
            head.append(LINE_END);
            out.write(head.toString().getBytes(ENCODING));
            if (p.file != null) {
                InputStream in = new FileInputStream(p.file);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
            } else {
                out.write(p.value.getBytes(ENCODING));
            }
            // A CRLF closes each part before the next boundary line.
            out.write(LINE_END.getBytes(ENCODING));
        }
        // The closing boundary has two trailing dashes and ends the body; with no parameters, this
        // is the only line written.
        out.write(("--" + boundary + "--" + LINE_END).getBytes(ENCODING));
    }
}
