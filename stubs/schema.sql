-- Tables of the stand-in QuesoutJournalDao (fr.aquasys.daeau.export.qesout).
CREATE TABLE IF NOT EXISTS qesout_stations (
    id integer PRIMARY KEY,
    code text,
    name text,
    city text,
    num integer,
    network integer
);

CREATE TABLE IF NOT EXISTS qesout_journal (
    id serial PRIMARY KEY,
    station_id integer NOT NULL REFERENCES qesout_stations (id),
    job_execution_id integer,
    start_date timestamp,
    end_date timestamp,
    send_date timestamp,
    send_status integer,
    integration_date timestamp,
    integration_status integer,
    cancel_date timestamp
);
