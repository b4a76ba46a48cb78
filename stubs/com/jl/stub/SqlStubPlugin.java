/*
 * Stand-in for the SQL endpoint of Elasticsearch (X-Pack's, served by no registry): GET /_sql answered by a
 * real search on this node. It knows only SELECT <* | col, col...> FROM <index> [WHERE <field> = <value>]
 * [LIMIT <n>], the WHERE as a match query, and answers in the columns/rows form of format=json.
 */
package com.jl.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class SqlStubPlugin extends Plugin implements ActionPlugin, RestHandler {

    /**
     * Only this grammar is parsed, and anything else is refused, whereas Elasticsearch SQL accepts
     * full SELECT statements.
     */
    private static final Pattern SELECT = Pattern.compile("select\\s+(.+?)\\s+from\\s+(\\S+)"
            + "(?:\\s+where\\s+(\\S+?)\\s*=\\s*'?([^']*?)'?)?(?:\\s+limit\\s+(\\d+))?\\s*;?", Pattern.CASE_INSENSITIVE);

    @Override
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController,
            ClusterSettings clusterSettings, IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
            IndexNameExpressionResolver resolver, Supplier<DiscoveryNodes> nodes) {
        restController.registerHandler(RestRequest.Method.GET, "/_sql", this);
        return Collections.emptyList();
    }

    @Override
    public void handleRequest(RestRequest request, RestChannel channel, NodeClient client) throws IOException {
        String sql = String.valueOf(request.contentParser().map().get("query")).trim();
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            // Answered as 400 with an error body.
            throw new IllegalArgumentException("unsupported SQL: " + sql);
        }
        SearchSourceBuilder source = new SearchSourceBuilder().query(m.group(3) == null
                ? QueryBuilders.matchAllQuery() : QueryBuilders.matchQuery(m.group(3), m.group(4)));
        // Without LIMIT the search default of 10 hits applies and no cursor is returned;
        // Elasticsearch SQL returns up to its fetch size of 1000 rows, plus a cursor when more
        // remain.
        if (m.group(5) != null) {
            source.size(Integer.parseInt(m.group(5)));
        }
        String select = m.group(1).trim();
        client.search(new SearchRequest(m.group(2)).source(source), new RestBuilderListener<SearchResponse>(channel) {
            @Override
            public RestResponse buildResponse(SearchResponse response, XContentBuilder builder) throws IOException {
                SearchHit[] hits = response.getHits().getHits();
                List<String> names = Arrays.asList(select.split("\\s*,\\s*"));
                if (select.equals("*")) {
                    Set<String> all = new TreeSet<>();
                    for (SearchHit hit : hits) {
                        all.addAll(hit.getSourceAsMap().keySet());
                    }
                    names = new ArrayList<>(all);
                }
                builder.startObject().startArray("columns");
                for (String name : names) {
                    // Each column carries only its name, whereas Elasticsearch SQL also gives each
                    // column's type.
                    builder.startObject().field("name", name).endObject();
                }
                builder.endArray().startArray("rows");
                for (SearchHit hit : hits) {
                    builder.startArray();
                    for (String name : names) {
                        builder.value(hit.getSourceAsMap().get(name));
                    }
                    builder.endArray();
                }
                return new BytesRestResponse(RestStatus.OK, builder.endArray().endObject());
            }
        });
    }
}
