/*
 * Interactive console that sends SQL lines typed on standard input to an Elasticsearch node and
 * prints the result rows, treating lines that begin with "drop" as index deletions. main picks
 * host and port, connect reads lines in an endless loop, and sqlExec routes each line to drop,
 * which builds a high-level client from a shared builder, or to query, which posts to /_sql
 * through one long-lived low-level client.
 */
package com.jl;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.util.StringUtils;

public class JLEsSearchSql {
    /**
     * 根据参数中的地址和端口启动 sql 控制台
     *
     * @param args 地址和端口，默认 localhost 9200
     */
    public static void main(String[] args) {
        // With no arguments the target is localhost:9200; a non-numeric second argument throws
        // NumberFormatException before anything connects.
        connect(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 9200);
    }

    public static void connect(String ip, int port) {
        // The builder stays unbuilt so drop can wrap it, while the separately built restClient
        // serves every query in the session.
        RestClientBuilder builder = RestClient.builder(new HttpHost(ip, port));
        RestClient restClient = RestClient.builder(new HttpHost(ip, port)).build();
        Scanner sc = new Scanner(System.in);
        // The loop has no exit; it ends only when the process stops or nextLine throws at end of
        // input.
        while (true) {
            System.out.print("sql： ");
            String sql = sc.nextLine();
            if (!StringUtils.isEmpty(sql)) {
                sqlExec(restClient, builder, sql);
            }
        }
    }

    private static void sqlExec(RestClient restClient, RestClientBuilder builder, String sql) {
        // Only the first four characters are compared, ignoring case, e.g. "DROP TABLE orders" and
        // "dropx" both go to drop; shorter input is compared whole and goes to query.
        String way = sql.length() >= 4 ? sql.substring(0, 4) : sql;
        if (way.toLowerCase().equals("drop")) {
            drop(builder, sql);
        } else {
            query(restClient, sql);
        }
    }

    public static void drop(RestClientBuilder builder, String sql) {
        // The index is the text after the last space, e.g. "drop table orders" gives "orders"; a
        // line with no space uses the whole line.
        String indexName = sql.substring(sql.lastIndexOf(" ") + 1);
        DeleteIndexRequest request = new DeleteIndexRequest(indexName);
        // A new high-level client is created for every drop and closed when it is done.
        try (RestHighLevelClient client = new RestHighLevelClient(builder)) {
            AcknowledgedResponse deleteIndexResponse = client.indices().delete(request, RequestOptions.DEFAULT);
            boolean acknowledged = deleteIndexResponse.isAcknowledged();
            if (acknowledged) {
                System.out.println("\n\n删除成功\n\n");
            } else {
                System.out.println("\n\n删除失败\n\n");
            }
        } catch (Exception e) {
            System.out.println("\n\nsql或连接错误\n\n");
        }
    }

    public static void query(RestClient restClient, String sql) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            // The body is {"query": sql} with format=json, so the reply carries a "columns" array
            // of objects with "name" and a "rows" array of arrays.
            Request request = new Request("GET", "/_sql");
            request.addParameter("format", "json");
            request.setJsonEntity(new JSONObject().set("query", sql).toString());
            Response response = restClient.performRequest(request);
            String text = EntityUtils.toString(response.getEntity());
            JSONObject json = JSONUtil.parseObj(text);
            JSONArray columnsJsonArray = json.getJSONArray("columns");
            JSONArray rowsJsonArray = json.getJSONArray("rows");
            String[] columns = new String[columnsJsonArray.size()];
            for (int i = 0; i < columnsJsonArray.size(); i++) {
                JSONObject columnJsonObject = JSONUtil.parseObj(columnsJsonArray.get(i));
                columns[i] = columnJsonObject.getStr("name");
            }
            // Each row becomes a map from column name to value by position; HashMap does not keep
            // column order when printed.
            for (int i = 0; i < rowsJsonArray.size(); i++) {
                JSONArray row = JSONUtil.parseArray(rowsJsonArray.get(i));
                Map<String, Object> map = new HashMap<>();
                for (int j = 0; j < row.size(); j++) {
                    map.put(columns[j], row.get(j));
                }
                list.add(map);
            }
        } catch (Exception e) {
            // Any failure prints this one message, and rows converted before the failure are still
            // printed below.
            System.out.println("\n\nsql或连接错误\n\n");
        }
        // Blank-line padding is printed only when there are rows.
        if (list.size() > 0) {
            System.out.println("\n");
        }
        for (Map<String, Object> map : list) {
            System.out.println(map);
        }
        if (list.size() > 0) {
            System.out.println("\n");
        }
    }
}
