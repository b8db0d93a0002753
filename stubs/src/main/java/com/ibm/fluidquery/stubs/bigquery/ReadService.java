/*
 * Stand-in for the BigQuery Storage Read API (gRPC service google.cloud.bigquery.storage.v1.
 * BigQueryRead), which can't be had here. CreateReadSession opens a session on a table (a job's
 * anonymous destination table or a dataset's table) in AVRO with one stream; ReadRows sends that
 * stream's rows as AVRO binary rows, in batches. The calls must carry an access token the
 * TokenService accepts.
 */
package com.ibm.fluidquery.stubs.bigquery;

import com.google.cloud.bigquery.storage.v1.AvroRows;
import com.google.cloud.bigquery.storage.v1.AvroSchema;
import com.google.cloud.bigquery.storage.v1.BigQueryReadGrpc;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.DataFormat;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.google.cloud.bigquery.storage.v1.ReadStream;
import com.google.protobuf.ByteString;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Table read options such as selected fields and a row restriction are ignored, so every column
 * and row of the table is read, unlike the BigQuery Storage Read API, which applies them.
 */
final class ReadService extends BigQueryReadGrpc.BigQueryReadImplBase
{
    /** Rows per ReadRows response. */
    private static final int BATCH = 1000;

    private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    /** A stream's table: its fields, the AVRO schema and the rows. */
    private static final class StreamData
    {
        final List<TableField> schema;
        final Schema avro;
        final List<Object[]> rows;

        StreamData(List<TableField> schema, Schema avro, List<Object[]> rows)
        {
            this.schema = schema;
            this.avro = avro;
            this.rows = rows;
        }
    }

    private final QueryRunner runner;
    private final Map<String, StreamData> streams = new ConcurrentHashMap<>();
    private final AtomicInteger sessions = new AtomicInteger();
    private final AtomicLong rowsSent = new AtomicLong();

    ReadService(QueryRunner runner)
    {
        this.runner = runner;
    }

    /** Rows sent by ReadRows so far. */
    long rowsSent()
    {
        return rowsSent.get();
    }

    @Override
    public void createReadSession(CreateReadSessionRequest request, StreamObserver<ReadSession> answer)
    {
        String table = request.getReadSession().getTable();
        String[] path = table.split("/");
        if (path.length != 6 || !path[0].equals("projects") || !path[2].equals("datasets") || !path[4].equals("tables"))
        {
            answer.onError(Status.INVALID_ARGUMENT.withDescription("Invalid table name: " + table).asRuntimeException());
            return;
        }
        if (!path[1].equals(runner.project))
        {
            answer.onError(Status.NOT_FOUND.withDescription("Not found: Project " + path[1]).asRuntimeException());
            return;
        }
        // Arrow sessions are refused with UNIMPLEMENTED, unlike the real service, which serves
        // both Arrow and AVRO.
        if (request.getReadSession().getDataFormat() == DataFormat.ARROW)
        {
            answer.onError(Status.UNIMPLEMENTED.withDescription("The stand-in reads AVRO only").asRuntimeException());
            return;
        }
        QueryRunner.TableData data;
        try
        {
            data = runner.table(path[3], path[5], true);
        }
        catch (ServiceException e)
        {
            answer.onError(Status.NOT_FOUND.withDescription(e.getMessage()).asRuntimeException());
            return;
        }
        catch (SQLException e)
        {
            answer.onError(Status.INTERNAL.withDescription(e.getMessage()).asRuntimeException());
            return;
        }
        String name = "projects/" + runner.project + "/locations/us/sessions/s" + sessions.incrementAndGet();
        Schema avro = TableField.recordSchema("__root__", "standin", data.schema);
        ReadSession.Builder session = ReadSession.newBuilder().setName(name).setDataFormat(DataFormat.AVRO).setTable(table)
                .setAvroSchema(AvroSchema.newBuilder().setSchema(avro.toString()));
        // an empty table gets no stream, as with the service
        if (!data.rows.isEmpty())
        {
            String stream = name + "/streams/0";
            // Streams stay in this map for the life of the object and never expire, unlike the
            // service's read sessions, which expire after some hours.
            streams.put(stream, new StreamData(data.schema, avro, data.rows));
            session.addStreams(ReadStream.newBuilder().setName(stream));
        }
        answer.onNext(session.build());
        answer.onCompleted();
    }

    @Override
    public void readRows(ReadRowsRequest request, StreamObserver<ReadRowsResponse> answer)
    {
        StreamData stream = streams.get(request.getReadStream());
        if (stream == null)
        {
            answer.onError(Status.NOT_FOUND.withDescription("Not found: Stream " + request.getReadStream()).asRuntimeException());
            return;
        }
        GenericDatumWriter<GenericRecord> writer = new GenericDatumWriter<>(stream.avro);
        BinaryEncoder encoder = null;
        try
        {
            for (int start = (int) Math.min(request.getOffset(), stream.rows.size()); start < stream.rows.size(); start += BATCH)
            {
                List<Object[]> batch = stream.rows.subList(start, Math.min(stream.rows.size(), start + BATCH));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                encoder = EncoderFactory.get().binaryEncoder(bytes, encoder);
                for (Object[] row : batch)
                {
                    GenericData.Record record = new GenericData.Record(stream.avro);
                    for (int i = 0; i < row.length; i++)
                        record.put(i, stream.schema.get(i).avroValue(row[i], stream.avro.getFields().get(i).schema()));
                    writer.write(record, encoder);
                }
                encoder.flush();
                answer.onNext(ReadRowsResponse.newBuilder().setRowCount(batch.size())
                        .setAvroRows(AvroRows.newBuilder().setSerializedBinaryRows(ByteString.copyFrom(bytes.toByteArray())))
                        .build());
                rowsSent.addAndGet(batch.size());
            }
            answer.onCompleted();
        }
        catch (IOException | RuntimeException e)
        {
            answer.onError(Status.INTERNAL.withDescription(String.valueOf(e)).asRuntimeException());
        }
    }

    /** Refuses calls without an access token the tokens accept. */
    static ServerInterceptor authorization(TokenService tokens)
    {
        return new ServerInterceptor()
        {
            @Override
            public <Q, A> ServerCall.Listener<Q> interceptCall(ServerCall<Q, A> call, Metadata headers, ServerCallHandler<Q, A> next)
            {
                if (tokens.accepts(headers.get(AUTHORIZATION)))
                    return next.startCall(call, headers);
                call.close(Status.UNAUTHENTICATED.withDescription(
                        "Request had invalid authentication credentials. Expected OAuth 2 access token, login cookie or other valid authentication credential."),
                        new Metadata());
                return new ServerCall.Listener<Q>()
                {
                };
            }
        };
    }
}
